/*
 * Checks how other players' rare mobs are marked as lootshared and what follows: world labels,
 * party messages, tracker counts and HUD lists. Setup puts the client on the hub with Alice and
 * Bob in the tab list and a Hypixel Mod API party of Steve, Alice and Bob. A mob is a named entity
 * plus a health-tag armor stand added right after it, and a hit is an attack callback plus a
 * damage-number stand; labels() runs the render collection event and keeps the "Lootshared" text
 * submissions. Each test removes its mobs, and tests whose drops fall in the 2 s loot share window
 * sleep past it.
 */
package net.selvotec.mod.diana

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
import net.fabricmc.fabric.api.event.player.AttackEntityCallback
import net.hypixel.modapi.HypixelModAPI
import net.hypixel.modapi.packet.ClientboundPartyInfoPacket
import net.minecraft.client.DeltaTracker
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.decoration.ArmorStand
import net.selvotec.mod.TestHost
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.data.DataManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.charset.StandardCharsets
import java.util.EnumSet
import java.util.UUID

class LootshareTest {
    private val host = TestHost.also { it.mc }
    /**
     * Offline-mode style UUIDs from "OfflinePlayer:" plus the name (a name-based UUID), so each
     * name gives the same UUID every run.
     */
    private val alice = offline("Alice")
    private val bob = offline("Bob")
    private val steve = offline("Steve")
    private lateinit var area: UUID

    private fun offline(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(StandardCharsets.UTF_8))

    @BeforeEach
    fun inAPartyOnTheHub() {
        host.join("hub")
        area = host.tab("Area: Hub")
        host.sidebar("§e§lSKYBLOCK")
        host.mc.player!!.setPos(0.0, 70.0, 0.0)
        host.mc.connection!!.handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket(EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER),
            listOf(ClientboundPlayerInfoUpdatePacket.Entry(alice, "Alice", null), ClientboundPlayerInfoUpdatePacket.Entry(bob, "Bob", null))))
        // Steve is first, so he is passed as the party leader by party().
        party(steve, alice, bob)
    }

    @AfterEach
    fun leave() {
        // No members sends "not in a party" with no leader.
        party()
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area, alice, bob)))
        RareMobs.lootsharePartyOverlay = false
    }

    private fun party(vararg members: UUID) =
        HypixelModAPI.getInstance().handle(ClientboundPartyInfoPacket(members.isNotEmpty(), members.firstOrNull(), members.toList()))

    /**
     * Unlike DropsTest, entities go into the level, so the mod sees them as the game would; dies()
     * relies on a mob's health tag having the mob's id plus one.
     */
    private fun <T : Entity> add(entity: T, x: Double, y: Double, name: String) = entity.apply {
        setPos(x, y, 0.0)
        customName = Component.literal(name)
        host.mc.level!!.addEntity(this)
    }

    /** A mob with its health tag, as the server spawns them; the tag is the next entity. */
    private fun mob(name: String, x: Double): LivingEntity = add(LivingEntity(host.mc.level), x, 70.0, "§c$name").also {
        // The tag stands two blocks above the mob and carries the 40M max health that hits are
        // measured against.
        add(ArmorStand(host.mc.level), x, 72.0, "§2[Lv750] §c$name §a40M§f/§a40M§c❤")
    }

    /** The player hits the mob and the server shows the damage number. */
    private fun hit(mob: LivingEntity, damage: String) {
        // The player's attack is sent before the damage number appears, then one tick lets the mod
        // pair them.
        AttackEntityCallback.EVENT.invoker().interact(host.mc.player, host.mc.level, InteractionHand.MAIN_HAND, mob, null)
        add(ArmorStand(host.mc.level), mob.x, 71.0, "§f✧$damage✧")
        host.ticks(1)
    }

    private fun labels(): List<String> {
        // A fresh context each call, so only the labels of this frame are returned.
        val context = LevelRenderContext()
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context)
        return context.submitNodeCollector().submitted.filter { it.startsWith("text \"Lootshared\"") }
    }

    @Test
    fun anotherPlayersMobHitForOnePercentIsLabelledLootsharedAndToldToTheParty() {
        val inq = mob("Minos Inquisitor", 40.0)
        host.ticks(1)
        // Gray struck through marks a mob not yet shared; the label sits above the health tag at y
        // 74.3.
        assertEquals(listOf("text \"Lootshared\" gray struck through at 40.0 74.3 0.0"), labels())
        // 400,000 of the 40M max health is exactly 1%, enough to turn the label aqua and send the
        // party message once.
        hit(inq, "400,000")
        assertEquals(listOf("text \"Lootshared\" aqua at 40.0 74.3 0.0"), labels())
        assertEquals(1, host.sent.count { it == "/pc Lootshare Secured [SBO-LS]" })
        host.mc.level!!.removeEntity(inq.id)
    }

    @Test
    fun lessThanOnePercentOrTheOwnMobIsNoLootshare() {
        // Commands sent before this test are skipped when checking that no lootshare message went
        // out.
        val told = host.sent.size
        val manticore = mob("Manticore", -40.0)
        host.ticks(1)
        // 399,999 is just under 1% of 40M, so the label stays gray.
        hit(manticore, "399,999")
        assertEquals(listOf("text \"Lootshared\" gray struck through at -40.0 74.3 0.0"), labels())
        host.mc.level!!.removeEntity(manticore.id)
        host.ticks(1)
        // Next to the player: the player's own spawn, which nobody labels.
        val own = mob("Sphinx", 3.0)
        host.ticks(1)
        // Even a full hit on the own mob gives no label and no party message.
        hit(own, "1M")
        assertEquals(emptyList<String>(), labels())
        assertFalse("/pc Lootshare Secured [SBO-LS]" in host.sent.drop(told))
        host.mc.level!!.removeEntity(own.id)
    }

    @Test
    fun aDropAfterAConfirmedLootshareOfItsJustDespawnedMobCountsAsLootshared() {
        // Read as a baseline because this class does not reset the tracker data.
        val shared = DataManager.dianaTrackerMayorData.items.CHIMERA_LS
        // Out of the party nothing is told to it, and the hits still count.
        party()
        // Its own spot, away from the other tests' mobs, so no later mob takes over its record.
        val inq = mob("Minos Inquisitor", -80.0)
        host.ticks(1)
        hit(inq, "400,000")
        host.mc.level!!.removeEntity(inq.id)
        host.ticks(1)
        host.serverChat("§6§lRARE DROP! §r§fEnchanted Book (§dChimera I§f) §b(+312 ✯ Magic Find)")
        host.ticks(1)
        assertEquals(shared + 1, DataManager.dianaTrackerMayorData.items.CHIMERA_LS)
        // The loot share counts for drops told within 2 s; the next tests' drops are their own.
        Thread.sleep(2100)
    }

    @Test
    fun anotherPlayersRareMobDyingNearbyWithLootShareCountsOnceAsLootshared() {
        // Expected: the first death counts; the one at x = 100 is too far; the one without a LOOT
        // SHARE line does not count; the last has both the chat line and assumeAllLS and still
        // counts only once, so both counters rise by 2.
        val manticoresLs = DataManager.dianaTrackerMayorData.mobs.MANTICORE_LS
        val sinceLsStinger = DataManager.dianaStatsData.mantiSinceLsStinger
        fun dies(x: Double, lootShare: Boolean) {
            val manticore = mob("Manticore", x)
            host.ticks(1)
            // It dies, and its health tag with it.
            for (entity in listOf(manticore, host.mc.level!!.getEntity(manticore.id + 1)!!)) {
                entity.kill()
                host.mc.level!!.removeEntity(entity.id)
            }
            if (lootShare) host.serverChat("§6§lLOOT SHARE §r§eYou received loot for assisting §bBob§e!")
            host.ticks(1)
        }
        dies(20.0, lootShare = true)
        dies(100.0, lootShare = true)
        dies(20.0, lootShare = false)
        Trackers.assumeAllLS = true
        dies(20.0, lootShare = true)
        Trackers.assumeAllLS = false
        assertEquals(manticoresLs + 2, DataManager.dianaTrackerMayorData.mobs.MANTICORE_LS)
        assertEquals(sinceLsStinger + 2, DataManager.dianaStatsData.mantiSinceLsStinger)
        // The loot share counts for drops told within 2 s; the next tests' drops are their own.
        Thread.sleep(2100)
    }

    @Test
    fun thePartyOverlayListsWhoSpawnedAndWhoShared() {
        // Expected rows after the title: the mob, Steve with ✖, Alice who shared its coordinates
        // as Spawned, and Bob with ✔ from his Lootshare Secured message.
        RareMobs.lootsharePartyOverlay = true
        val king = mob("King Minos", 80.0)
        host.serverChat("§9Party §8> §b[MVP§c+§b] Alice§f: x: 80, y: 70, z: 0 | King Minos")
        host.serverChat("§9Party §8> §bBob§f: Lootshare Secured [SBO-LS]")
        host.ticks(10)
        // Extracting the render state is what fills hud.texts for the check below.
        host.mc.gui.extractRenderState(DeltaTracker.ONE, true, true)
        val hud = host.mc.gui.hud.texts
        val at = hud.indexOf("Lootshare")
        assertTrue(at >= 0, hud.toString())
        assertEquals(listOf("Lootshare", "King Minos", "Steve", "✖", "Alice", "Spawned", "Bob", "✔"), hud.subList(at, at + 8))
        host.mc.level!!.removeEntity(king.id)
    }

    @Test
    fun mythosMobInfosShowsTheHealthTagsNearbyWithTheirLootshareStatus() {
        val inq = mob("Minos Inquisitor", 20.0)
        val far = mob("Manticore", 60.0)
        host.ticks(5)
        host.mc.gui.extractRenderState(DeltaTracker.ONE, true, true)
        val hud = host.mc.gui.hud.texts
        // The health tag is listed with a gray struck-through Lootshared suffix, while the
        // Manticore 60 blocks away is not listed at all.
        assertTrue("§2[Lv750] §cMinos Inquisitor §a40M§f/§a40M§c❤ §7§mLootshared" in hud, hud.toString())
        assertFalse(hud.any { "Manticore" in it }, hud.toString())
        host.mc.level!!.removeEntity(inq.id)
        host.mc.level!!.removeEntity(far.id)
    }
}
