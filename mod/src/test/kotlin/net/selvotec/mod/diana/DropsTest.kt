/*
 * Checks drop tracking and own rare-mob spawn handling by feeding server chat lines and entity
 * load or unload events to the shared TestHost, advancing ticks, and then reading the DataManager
 * tracker counters, the chat and commands the host recorded, titles and played sounds. Before each
 * test the four Diana data objects are kept and swapped for empty ones, and after it they are put
 * back and saved, so counts start at zero. Settings objects are static and shared with other test
 * classes, so tests that change one set it back, mostly in finally blocks. Tests that create loot
 * share sleep past its 2 s window before ending.
 */
package net.selvotec.mod.diana

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.decoration.ArmorStand
import net.selvotec.mod.TestHost
import net.selvotec.mod.diana.tracker.DropAnnouncer
import net.selvotec.mod.diana.tracker.RareMobs
import net.selvotec.mod.settings.categories.Drops
import net.selvotec.mod.settings.categories.RareMobs as RareMobSettings
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerMayorData
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerSessionData
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerTotalData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.UUID

class DropsTest {
    /**
     * Reads mc once when the instance is built, so the client exists before setup uses it.
     */
    private val host = TestHost.also { it.mc }
    /**
     * The tab-list entry that puts the client in the hub area, kept so leave() can remove it
     * again.
     */
    private lateinit var area: UUID

    /**
     * kept holds these values in this order, and leave() casts kept[0] to kept[3] in the same
     * order, so reordering this list means reordering those casts.
     */
    private val before = listOf(DataManager::dianaStatsData, DataManager::dianaTrackerMayorData, DataManager::dianaTrackerTotalData, DataManager::dianaTrackerSessionData)
    private var kept = emptyList<Any>()

    @BeforeEach
    fun hubWithEmptyTrackers() {
        // Snapshots the live data before it is replaced below.
        kept = before.map { it.get() }
        host.join("hub")
        area = host.tab("Area: Hub")
        host.sidebar("§e§lSKYBLOCK")
        // Mobs from spawn() default to x = 2, two blocks from the player, and count as the
        // player's own, while the Sphinx placed at x = 200 is too far away and does not count.
        host.mc.player!!.setPos(0.0, 70.0, 0.0)
        DataManager.dianaStatsData = DianaStatsData()
        DataManager.dianaTrackerMayorData = DianaTrackerMayorData()
        DataManager.dianaTrackerTotalData = DianaTrackerTotalData()
        DataManager.dianaTrackerSessionData = DianaTrackerSessionData()
    }

    /** The other tests see the data as it was, in memory and on disk. */
    @AfterEach
    fun leave() {
        // Without this the next test, in any class, would still see the hub area in the tab list.
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
        DataManager.dianaStatsData = kept[0] as DianaStatsData
        DataManager.dianaTrackerMayorData = kept[1] as DianaTrackerMayorData
        DataManager.dianaTrackerTotalData = kept[2] as DianaTrackerTotalData
        DataManager.dianaTrackerSessionData = kept[3] as DianaTrackerSessionData
        // Writes the restored data so the files on disk match memory again.
        DataManager.saveAll()
    }

    /**
     * The mob is never added to the level; only the ENTITY_LOAD listeners see it, through the
     * event fired below. The name mimics a server health tag: level, mob name, then current and
     * max health.
     */
    private fun spawn(name: String, x: Double = 2.0) = LivingEntity(host.mc.level).apply {
        setPos(x, 70.0, 0.0)
        customName = Component.literal("§2[Lv750] §c$name §a1M§f/§a1M§c❤")
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(this, host.mc.level)
    }

    @Test
    fun rareDropIsCountedAnnouncedAndClipped() {
        // medal.clips collects the name of each clip the mod asks for.
        val medal = tv.medal.MedalApp.start()
        Drops.medalEnabled = true
        // With no capture delay the clip is asked for within a few ticks, and tickUntil waits for
        // it.
        Drops.medalCaptureDelayMs = 0
        // Set above zero so the reset to 0 on a Chimera drop shows in the assertion.
        DataManager.dianaStatsData.inqsSinceChim = 3
        host.serverChat("§6§lRARE DROP! §r§fEnchanted Book (§dChimera I§f) §b(+312 ✯ Magic Find)")
        host.ticks(2)
        host.tickUntil { medal.clips.isNotEmpty() }
        Drops.medalEnabled = false

        // On failure the message shows the last 8 chat lines.
        assertEquals(1, DataManager.dianaTrackerMayorData.items.CHIMERA, host.chat.takeLast(8).toString())
        assertEquals(1, DataManager.dianaTrackerTotalData.items.CHIMERA)
        assertEquals(1, DataManager.dianaTrackerSessionData.items.CHIMERA)
        assertEquals(0, DataManager.dianaStatsData.inqsSinceChim)
        assertEquals(312, DataManager.dianaStatsData.highestChimMagicFind)
        // The "#1" is the Chimera count after this drop, 1, and the text carries the +312 Magic
        // Find from the chat line.
        assertTrue(host.sent.any { it == "/pc [SBO] RARE DROP! Chimera (+312 ✯ Magic Find) #1" })
        assertEquals(listOf("Chimera (30s)"), medal.clips)
    }

    @Test
    fun customDropMessageReplacesTheText() {
        // Expected "§dCHIM 400 #1 after 5": {mf} is 400 from the chat line, {amount} is the first
        // Brain Food, {since} comes from sphinxSinceFood and {lstext} is empty because the drop
        // was not lootshared; & becomes § in chat, and the party copy has no colour code.
        Drops.customBrainFoodMessage = arrayOf("&dCHIM {mf} #{amount} after {since}{lstext}")
        DataManager.dianaStatsData.sphinxSinceFood = 5
        host.serverChat("§6§lRARE DROP! §r§5Brain Food §b(+400 ✯ Magic Find)")
        host.ticks(2)
        // Reset before the asserts so a failing assert does not leave the custom message set for
        // later tests.
        Drops.customBrainFoodMessage = arrayOf("")
        assertTrue(host.chat.any { it == "§dCHIM 400 #1 after 5" })
        assertTrue(host.sent.any { it == "/pc CHIM 400 #1 after 5" })
    }

    @Test
    fun magicFindKeepsTheHighest() {
        host.serverChat("§6§lRARE DROP! §r§6Daedalus Stick §b(+300 ✯ Magic Find)")
        host.ticks(2)
        // The second stick comes after the server's repeat cooldown.
        DropAnnouncer.onRareDrop("Daedalus Stick", true, false, 200, enforceCooldown = false)
        assertEquals(2, DataManager.dianaTrackerMayorData.items.DAEDALUS_STICK)
        // The second drop's 200 is lower than 300, so the highest stays 300 while the count still
        // goes to 2.
        assertEquals(300, DataManager.dianaStatsData.highestStickMagicFind)
    }

    @Test
    fun ownRareMobCountsSpawnShareAndKillTime() {
        // Expected totals: Minotaur and Inquisitor count (TOTAL_MOBS 2), the health-tag stand is
        // the same Inquisitor, and the Sphinx at x = 200 is too far to count.
        spawn("Minotaur")
        val inq = spawn("Minos Inquisitor")
        // Its health tag is the same mob, not a second spawn.
        ArmorStand(host.mc.level).apply {
            setPos(2.0, 72.5, 0.0)
            customName = Component.literal("§cMinos Inquisitor §a40M§f/§a40M§c❤")
            ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(this, host.mc.level)
        }
        spawn("Sphinx", x = 200.0)
        host.ticks(2)
        assertEquals(1, DataManager.dianaTrackerMayorData.mobs.MINOS_INQUISITOR)
        assertEquals(0, DataManager.dianaTrackerMayorData.mobs.SPHINX)
        assertEquals(2, DataManager.dianaTrackerMayorData.mobs.TOTAL_MOBS)
        assertEquals(0, DataManager.dianaStatsData.mobsSinceInq)
        // The party message takes the spawn's block position (2, 70, 0).
        assertTrue(host.sent.contains("/pc x: 2, y: 70, z: 0 | Minos Inquisitor"), host.sent.toString())
        // Kill then unload is what ends the kill timer and records a best kill time under the
        // mob's name.
        inq.kill()
        ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(inq, host.mc.level)
        host.ticks(2)
        assertTrue(host.chat.any { it.contains("Minos Inquisitor killed in") })
        assertTrue("Minos Inquisitor" in DataManager.sboData.rareMobKillTimeBestsNs)
    }

    @Test
    fun backToBackRareMobsAndLootshareDrops() {
        spawn("King Minos")
        spawn("King Minos")
        host.ticks(2)
        // Two King Minos spawns in a row set b2bKing; any other rare mob spawning next clears it
        // again, as the two Hunters show.
        assertTrue(DataManager.dianaStatsData.b2bKing)
        assertTrue(host.chat.any { it.contains("b2b King Minos!") })
        RareMobs.countSpawn("Minos Hunter")
        RareMobs.countSpawn("Minos Hunter")
        assertFalse(DataManager.dianaStatsData.b2bKing)

        // A LOOT SHARE line just before the drop makes it count in the _LS counter, and a
        // lootshared drop leaves the highest wool Magic Find at 0.
        host.serverChat("LOOT SHARE You received loot for assisting Bob!")
        host.serverChat("§6§lRARE DROP! §r§cShimmering Wool §b(+100 ✯ Magic Find)")
        host.ticks(2)
        assertEquals(1, DataManager.dianaTrackerMayorData.items.SHIMMERING_WOOL_LS)
        assertEquals(0, DataManager.dianaTrackerMayorData.items.SHIMMERING_WOOL)
        assertEquals(0, DataManager.dianaStatsData.highestWoolMagicFind)
        assertTrue(host.chat.any { it.contains("Lootshared a Shimmering Wool!") })
        // The loot share counts for drops told within 2 s; the next test's drops are its own.
        Thread.sleep(2100)
    }

    @Test
    fun withAssumeAllLsAnotherPlayersRareMobDyingWithin32BlocksMakesTheDropsLootshare() {
        Trackers.assumeAllLS = true
        // Each mob is loaded, killed and unloaded, as another player's mob dying at the given x.
        fun othersInquisitorDiesAt(x: Double) = spawn("Minos Inquisitor", x).run {
            kill()
            ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(this, host.mc.level)
        }
        try {
            // 40 blocks away is beyond 32, so the wool after it counts as a normal drop.
            othersInquisitorDiesAt(40.0)
            host.serverChat("§6§lRARE DROP! §r§cShimmering Wool §b(+100 ✯ Magic Find)")
            // 20 blocks away is within 32, so with assumeAllLS on the Brain Food counts as
            // lootshared.
            othersInquisitorDiesAt(20.0)
            host.serverChat("§6§lRARE DROP! §r§cBrain Food §b(+100 ✯ Magic Find)")
            host.ticks(2)
            assertEquals(1, DataManager.dianaTrackerMayorData.items.SHIMMERING_WOOL)
            assertEquals(1, DataManager.dianaTrackerMayorData.items.BRAIN_FOOD_LS)
        } finally {
            Trackers.assumeAllLS = false
        }
        Thread.sleep(2100)
    }

    @Test
    fun ownRareMobSpawnShowsItsTitleAndSendsItsSpawnMessageFiveSecondsLater() {
        // {since} is the count of mobs since the last Inquisitor; set to 4 here, and this spawn
        // makes it 5 in the message.
        RareMobSettings.announceInqText = arrayOf("&cInq after {since} mobs")
        DataManager.dianaStatsData.mobsSinceInq = 4
        try {
            spawn("Minos Inquisitor")
            host.ticks(2)
            assertEquals("§c§lMinos Inquisitor!", host.mc.gui.title?.string)
            // The title stays for 60 ticks, the default that the finally block restores.
            assertEquals(60, host.mc.gui.titleStay)
            assertFalse(host.sent.any { it.startsWith("/pc Inq after") })
            // 100 ticks is the five seconds of delay before the spawn message goes to the party.
            host.ticks(100)
            // The count that this spawn ended (4 mobs and the Inquisitor itself), though it is reset now.
            assertTrue(host.sent.contains("/pc Inq after 5 mobs"), host.sent.takeLast(3).toString())
            assertEquals(0, DataManager.dianaStatsData.mobsSinceInq)

            // A stay time of 0 turns the spawn title off, so the Sphinx spawn leaves the cleared
            // title null.
            RareMobSettings.rareMobTitleStayTime = 0
            host.mc.gui.title = null
            spawn("Sphinx")
            host.ticks(2)
            assertNull(host.mc.gui.title)
        } finally {
            RareMobSettings.announceInqText = arrayOf("")
            RareMobSettings.rareMobTitleStayTime = 60
        }
    }

    @Test
    fun rareMobBelowTheHpAlertsGivesItsTitleAndLowHpSoundOnce() {
        // Expected from the health text: at 1M nothing, at 800K the Low HP title, at 400K the low
        // HP sound; each alert fires once per mob, so 300K adds neither title nor sound.
        RareMobSettings.hpAlert = 1.0
        RareMobSettings.soundHpAlert = 0.5
        DataManager.soundSettingsData.lowHpSound = "lowhp"
        val played = host.mc.soundManager.played
        try {
            val king = spawn("King Minos")
            host.ticks(2)
            // Clears the spawn title and any spawn sounds so only the HP alerts are seen.
            host.mc.gui.title = null
            played.clear()
            fun hp(text: String) {
                // Rewrites the nameplate with the new current health, then lets the mod read it.
                king.customName = Component.literal("§2[Lv750] §cKing Minos §a$text§f/§a1M§c❤")
                host.ticks(2)
            }
            hp("1M")
            assertNull(host.mc.gui.title)
            hp("800K")
            assertEquals("§c§lKing Minos Low HP! / §a800K§c❤", "${host.mc.gui.title?.string} / ${host.mc.gui.subtitle?.string}")
            assertTrue(played.isEmpty())
            host.mc.gui.title = null
            hp("400K")
            hp("300K")
            assertNull(host.mc.gui.title)
            assertEquals(1, played.size, played.toString())
            // Each played entry starts with the sound id in the sbo namespace, built from the
            // lowHpSound setting.
            assertTrue(played[0].startsWith("sbo:lowhp 1.0"))
        } finally {
            RareMobSettings.hpAlert = 0.0
            RareMobSettings.soundHpAlert = 0.0
            DataManager.soundSettingsData.lowHpSound = ""
        }
    }

    @Test
    fun ownKingSpawnPlaysTheKingSoundWhenSet() {
        DataManager.soundSettingsData.kingSound = "king"
        val played = host.mc.soundManager.played
        played.clear()
        try {
            spawn("King Minos")
            host.ticks(2)
            // The spawn sound id is built from the kingSound setting; the finally block clears it
            // so other tests play no king sound.
            assertTrue(played.any { it.startsWith("sbo:king 1.0") }, played.toString())
        } finally {
            DataManager.soundSettingsData.kingSound = ""
        }
    }

    @Test
    fun hiltOfRevelationsGetsTheRareDropMessage() {
        host.serverChat("§6§lRARE DROP! §r§9Hilt of Revelations §b(+250 ✯ Magic Find)")
        host.ticks(2)
        assertEquals(1, DataManager.dianaTrackerMayorData.items.HILT_OF_REVELATIONS)
        // The chat line keeps the item's colour and Magic Find under an [SBO] prefix, and the
        // title uses the item's colour.
        assertTrue(host.chat.any { it.startsWith("§6[SBO] §lRARE DROP! §r§9Hilt of Revelations§b (+250 ✯ Magic Find)") }, host.chat.takeLast(3).toString())
        assertEquals("§9§lHilt of Revelations!", host.mc.gui.title?.string)
    }
}
