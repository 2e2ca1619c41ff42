/*
 * Checks how the mod reads game state, using the game and backend that TestHost launches. Skyblock
 * and the Hub are recognised from sidebar and tab-list lines. Party info packets reach listeners
 * with members as id strings. The active-users ping reaches the backend on a tick schedule.
 */
package net.selvotec.mod

import net.hypixel.modapi.HypixelModAPI
import net.hypixel.modapi.packet.ClientboundPartyInfoPacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.game.World
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

class GameStateTest {
    /**
     * Reading mc launches the game once and lazily, so each test starts with the mods loaded and
     * Steve logged in.
     */
    private val host = TestHost.also { it.mc }

    @Test
    fun skyblockHubIsKnownFromTheSidebarAndTheTabListOnly() {
        host.join("lobby")
        host.sidebar("§e§lHYPIXEL", "§7Rank: MVP")
        // A sidebar title without SKYBLOCK does not count as Skyblock.
        assertFalse(World.isInSkyblock())

        host.join("hub")
        val area = host.tab("§r§b§lArea: §r§7Hub§r")
        host.sidebar("§e§lSKYBLOCK", "§7 ⏣ §bVillage")
        assertTrue(World.isInSkyblock())
        assertTrue(World.isInHub())
        assertEquals("Hub", World.world)

        // Swapping the Hub area line for a Park one keeps Skyblock on but turns the Hub off. With
        // no area line left, the world reads None.
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
        val park = host.tab("Area: The Park")
        assertTrue(World.isInSkyblock())
        assertFalse(World.isInHub())
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(park)))
        assertEquals("None", World.getWorld())
    }

    @Test
    fun partyInfoReachesTheListenersWithTheMembers() {
        val seen = mutableListOf<Pair<Boolean, List<String>>>()
        HypixelModApi.onPartyInfo { inParty, _, members -> seen += inParty to members }
        val members = listOf(UUID.randomUUID(), UUID.randomUUID())
        HypixelModApi.sendPartyInfoPacket()
        HypixelModAPI.getInstance().handle(ClientboundPartyInfoPacket(true, members[0], members))
        assertEquals(listOf(true to members.map { it.toString() }), seen)
    }

    @Test
    fun activeUsersPingReachesTheBackendEvery4800TicksInSkyblockAndAFailureIsOnlyLogged() {
        host.join("hub")
        host.tab("Area: Hub")
        host.sidebar("§e§lSKYBLOCK")
        val pings = { host.backend.requests.count { it.contains("/countActiveUsers") } }
        val before = pings()
        // After 4800 ticks, waiting for the reply should show exactly one new ping.
        host.ticks(4800)
        host.tickUntil { pings() > before }
        assertEquals(before + 1, pings())

        // With the backend down, the request is still made and counted. The finally block brings
        // the backend back up for later tests.
        host.backend.down = true
        try {
            host.ticks(4800)
            host.tickUntil { pings() > before + 1 }
            host.ticks(5)
        } finally {
            host.backend.down = false
        }
        assertEquals(before + 2, pings())
    }
}
