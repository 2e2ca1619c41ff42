/*
 * Each test starts on the hub at the origin with no rare-mob or world waypoints, then adds mobs to
 * the level or posts party chat, and reads the "rareMob" waypoints back as "name x y z" strings.
 * Mobs spawn at 200.5, 70, -40.5, far from the player, so they are treated as another player's.
 * leave() restores the four rare-mob settings the tests switch, with every RareMob kind received.
 */
package net.selvotec.mod.diana

import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.world.entity.LivingEntity
import net.selvotec.mod.TestHost
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.utils.waypoint.WaypointManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.UUID

/** Another player's rare mobs: highlighted, found in the world, received from the party. */
class RareMobsTest {
    private val host = TestHost.also { it.mc }
    private lateinit var area: UUID

    @BeforeEach
    fun onTheHub() {
        host.join("hub")
        area = host.tab("Area: Hub")
        host.sidebar("§e§lSKYBLOCK")
        host.mc.player!!.setPos(0.0, 70.0, 0.0)
        // Waypoints from earlier tests would otherwise show up in rareMobWaypoints().
        WaypointManager.removeRareMobAndWorldWaypoints()
    }

    @AfterEach
    fun leave() {
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
        RareMobs.HighlightRareMobs = true
        RareMobs.scanWorldForRareMob = true
        RareMobs.receiveRareMob = true
        RareMobs.ReceiveMobs = RareMob.entries.toSet()
    }

    private fun spawn(name: String) = LivingEntity(host.mc.level).apply {
        setPos(200.5, 70.0, -40.5)
        customName = Component.literal("§2[Lv750] §c$name §a1M§f/§a1M§c❤")
        host.mc.level!!.addEntity(this)
    }

    private fun rareMobWaypoints() = WaypointManager.getWaypointsOfType("rareMob").map { "${it.name} ${it.x} ${it.y} ${it.z}" }

    @Test
    fun aRareMobGlowsInItsColourWhileHighlightIsOn() {
        val manticore = spawn("Manticore")
        host.ticks(1)
        assertTrue(manticore.isCurrentlyGlowing())
        // The alpha byte is masked off the setting, so the team colour is the plain RGB; with
        // highlighting off it falls back to white.
        assertEquals(RareMobs.ManticoreGlowColor and 0xFFFFFF, manticore.teamColor)

        RareMobs.HighlightRareMobs = false
        host.ticks(1)
        assertFalse(manticore.isCurrentlyGlowing())
        assertEquals(0xFFFFFF, manticore.teamColor)
    }

    @Test
    fun anotherPlayersRareMobFoundInTheWorldGetsAWaypointOnlyWhileScanning() {
        RareMobs.scanWorldForRareMob = false
        // Waypoints are made as the entity is added, so no ticks are needed before the check.
        spawn("King Minos")
        assertEquals(emptyList<String>(), rareMobWaypoints())
        RareMobs.scanWorldForRareMob = true
        spawn("Sphinx")
        // Block coordinates: 200.5 becomes 200 and -40.5 becomes -41.
        assertEquals(listOf("Sphinx 200 70 -41"), rareMobWaypoints())
    }

    @Test
    fun aSharedRareMobGetsAWaypointOnlyWhileReceivingItsKind() {
        RareMobs.receiveRareMob = false
        host.serverChat("Party > [MVP+] Alex: x: -150, y: 70, z: 90 | Minos Inquisitor")
        assertEquals(emptyList<String>(), rareMobWaypoints())
        RareMobs.receiveRareMob = true
        // Only King Minos is received now, so an Inquisitor shared by the party still gets no
        // waypoint.
        RareMobs.ReceiveMobs = setOf(RareMob.KING)
        host.serverChat("Party > [MVP+] Alex: x: -150, y: 70, z: 90 | Minos Inquisitor")
        assertEquals(emptyList<String>(), rareMobWaypoints())
    }

    @Test
    fun aKillTimeMessageRemovesThatPlayersSharedMobWaypoint() {
        host.serverChat("§9Party §8> §bCarl§f: x: 10, y: 70, z: 10 | Minos Inquisitor")
        host.serverChat("§9Party §8> §b[VIP] Dave§f: x: 20, y: 70, z: 20 | Manticore")
        host.serverChat("§9Party §8> §b[VIP] Dave§f: [SBO] Took 12.5s to kill the Manticore!")
        // Dave's kill-time message removes only his Manticore; Carl's waypoint stays, named after
        // its sender.
        assertEquals(listOf("Carl's Inquisitor 10 70 10"), rareMobWaypoints())
    }
}
