/*
 * Exercises the Diana overlays through the shared TestHost. Covered are the loot, mob, stats and
 * magic find trackers on the HUD, and the overlay editor's dragging and wheel scaling saved to
 * overlays.json. The reset confirmations, the clickable and hoverable tracker lines drawn over the
 * inventory, and the past events window are checked too. Most tests enter the hub with the spade,
 * change Trackers settings or DataManager data, let ticks pass so the overlays rebuild, and read
 * the HUD texts back. Settings and data live in shared objects, so each test resets what it
 * changed and removes the hub's tab entry.
 */
package net.selvotec.mod.overlays

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.minecraft.client.DeltaTracker
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData
import net.selvotec.guilib.fabric.GuiLibScreen
import net.selvotec.mod.TestHost
import net.selvotec.mod.guis.EventsGui
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerMayorData
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData
import net.minecraft.world.entity.LivingEntity
import net.minecraft.network.chat.Component
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.SboFolder
import net.selvotec.mod.utils.overlay.OverlayEditScreen
import net.selvotec.mod.utils.overlay.Overlay
import net.selvotec.mod.utils.overlay.OverlayManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The player in the hub holding the Diana spade, where the trackers show; returns the hub's tab line. */
internal fun inHubWithSpade(): java.util.UUID {
    // Adds the area tab line and the sidebar title after joining, so the player counts as in the
    // hub; the returned tab entry id is what tests remove to leave.
    TestHost.join("hub")
    val area = TestHost.tab("Area: Hub")
    TestHost.sidebar("§e§lSKYBLOCK")
    // Only the custom data id ANCESTRAL_SPADE marks the held item as the spade; the shovel is just
    // its carrier.
    TestHost.mc.player!!.setItemInHand(InteractionHand.MAIN_HAND, ItemStack("golden_shovel").apply {
        set(DataComponents.CUSTOM_DATA, CustomData.of(CompoundTag().apply { putString("id", "ANCESTRAL_SPADE") }))
    })
    return area
}

class OverlaysTest {
    private val host = TestHost.also { it.mc }

    /**
     * Builds one HUD frame and returns its text pieces, so assertions see what would be drawn now.
     */
    private fun hud(): List<String> {
        host.mc.gui.extractRenderState(DeltaTracker.ONE, true, true)
        return host.mc.gui.hud.texts
    }

    @Test
    fun inTheHubWithTheSpadeTheLootTrackerShowsTheEventsCountsAndNotElsewhere() {
        val area = inHubWithSpade()
        // Sets the burrow count directly and rebuilds the loot lines; the assertion accepts 4321
        // grouped, short or plain.
        DataManager.dianaTrackerMayorData.items.TOTAL_BURROWS = 4321
        DianaLoot.updateLines()
        host.ticks(2)
        assertTrue(hud().any { it.contains("4,321") || it.contains("4.32k") || it.contains("4321") }, hud().toString())

        // Dropping the area tab line leaves the hub, after which the loot tracker must no longer
        // be drawn.
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
        host.ticks(2)
        assertFalse(hud().any { it.contains("Diana Loot") })
    }

    @Test
    fun theEditorMovesAnOverlayAndItsPlaceIsSavedAndLoadedAgain() {
        // The legacy look draws text lines, which have a size on the stand-in (the GuiLib box has none).
        Trackers.legacyTrackers = Trackers.TrackerLook.entries.toSet()
        // Rebuilds the overlays for the new look; every change of legacyTrackers in these tests is
        // followed by this call.
        Trackers.onTrackerLookChanged()
        host.type("sboguis")
        // sboguis opens the overlay editor; one tick lets it lay out the overlays before the drag.
        val editor = host.mc.gui.screen() as OverlayEditScreen
        host.ticks(1)
        // The loot overlay may carry Diana Loot as its name or as its label, so both are checked.
        val loot = OverlayManager.overlays.first { it.name == "Diana Loot" || it.label == "Diana Loot" }
        // Drags the overlay to x 120, y 80; closing the editor then has to save it, which is
        // checked in overlays.json.
        assertTrue(editor.drag(loot.name, 120.0, 80.0))
        host.mc.gui.setScreen(null)
        assertEquals(120f, loot.x)
        assertTrue(Files.readString(SboFolder.account.resolve("overlays.json")).contains("120"))

        // Moving it in memory and reloading shows that 120 comes back from the saved positions.
        loot.x = 0f
        OverlayManager.reloadPositions()
        assertEquals(120f, loot.x)
        // Puts the default look back for later tests.
        Trackers.legacyTrackers = emptySet()
        Trackers.onTrackerLookChanged()
    }

    @Test
    fun aTrackerResetAsksFirstAndResetsOnlyOnConfirm() {
        // A nonzero value shows whether the reset ran: Cancel must leave 9, Reset must give 0.
        DataManager.dianaStatsData.mobsSinceInq = 9
        host.type("sboresetstatstracker")
        host.ticks(1)
        // The reset command opens a confirm screen a tick later; its buttons are clicked by label.
        val confirm = host.mc.gui.screen() as GuiLibScreen
        confirm.click("Cancel")
        assertEquals(9, DataManager.dianaStatsData.mobsSinceInq)
        host.type("sboresetstatstracker")
        host.ticks(1)
        (host.mc.gui.screen() as GuiLibScreen).click("Reset")
        assertEquals(0, DataManager.dianaStatsData.mobsSinceInq)
        host.mc.gui.setScreen(null)
    }

    @Test
    fun overTheInventoryClickingALegacyLootLineHidesItAndClickingAgainShowsIt() {
        val area = inHubWithSpade()
        // The legacy loot look in event mode is used, and CHIMERA = 3 gives a line to click.
        Trackers.lootTracker = Trackers.TrackerMode.EVENT
        Trackers.legacyTrackers = setOf(Trackers.TrackerLook.LOOT)
        Trackers.onTrackerLookChanged()
        DataManager.dianaTrackerMayorData.items.CHIMERA = 3
        host.ticks(1)
        // The legacy overlay is picked by type and name and placed at 10, 60, so the Chimera
        // line's y can be worked out from it.
        val loot = OverlayManager.overlays.first { it is Overlay && it.name == "DianaLootOverlay" }
        loot.x = 10f
        loot.y = 60f
        DianaLoot.updateLines()
        // The second line, under the title, is the Chimera's.
        val chimeraY = 60.0 + host.mc.font.lineHeight + 1 + 3
        fun clickChimera() {
            val inventory = InventoryScreen(host.mc.player!!)
            host.mc.gui.setScreen(inventory)
            host.ticks(2)
            // One frame of the inventory, which draws the overlays over it.
            ScreenEvents.afterExtract(inventory).invoker().afterExtract(inventory, GuiGraphicsExtractor(), 0, 0, 1f)
            // Mouse positions are in window pixels, so GUI coordinates are multiplied by the GUI
            // scale; x 12 is just inside the overlay's left edge at 10.
            host.mc.mouseHandler.setPos(12.0 * host.mc.window.guiScale, chimeraY * host.mc.window.guiScale)
            // A left press over the line toggles it under the key loot:CHIMERA in
            // sboData.hideTrackerLines.
            host.mc.mouseHandler.onButton(0, true)
            host.mc.gui.setScreen(null)
            host.ticks(2)
        }

        // The first click hides the Chimera line on the HUD as well; the second brings it back
        // with its count of 3.
        clickChimera()
        assertTrue("loot:CHIMERA" in DataManager.sboData.hideTrackerLines)
        assertFalse(hud().any { it.contains("Chimera§7") }, hud().toString())
        clickChimera()
        assertFalse("loot:CHIMERA" in DataManager.sboData.hideTrackerLines)
        assertTrue(hud().any { it.contains("Chimera§7: §b3") }, hud().toString())
        // Restores the default look and the saved positions, so the moved overlay does not stay
        // moved for other tests.
        Trackers.legacyTrackers = emptySet()
        Trackers.onTrackerLookChanged()
        OverlayManager.reloadPositions()
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
    }

    /** The mob, stats and magic find trackers on (the new look for mobs and stats); the HUD's texts joined by |. */
    private fun countingTrackers(): String {
        // Turns on the trackers the counting tests read; joining texts with | lets a label and its
        // value be matched as neighbours, as in Total Mobs|0.
        Trackers.mobTracker = Trackers.TrackerMode.EVENT
        Trackers.statsTracker = true
        Trackers.magicFindTracker = true
        host.ticks(2)
        return hud().joinToString("|")
    }

    @Test
    fun aMobADigAndADropShowInTheMobStatsAndMagicFindTrackersTheNextTick() {
        val area = inHubWithSpade()
        host.mc.player!!.setPos(10.0, 70.0, 10.0)
        // Fresh data objects start every count at 0.
        DataManager.dianaTrackerMayorData = DianaTrackerMayorData()
        DataManager.dianaStatsData = DianaStatsData()
        assertTrue(countingTrackers().contains("Total Mobs|0"))

        // Adds a living entity near the player, at 12, 70, 11, with a Diana mob's level and health
        // name.
        LivingEntity(host.mc.level).apply {
            setPos(12.0, 70.0, 11.0)
            customName = Component.literal("§2[Lv750] §cGaia Construct §a1M§f/§a1M§c❤")
            host.mc.level!!.addEntity(this)
        }
        // Waits until the mob is counted, then one more tick lets the HUD lines follow.
        host.tickUntil { DataManager.dianaTrackerMayorData.mobs.TOTAL_MOBS == 1 }
        host.ticks(1)
        assertTrue(hud().joinToString("|").let { it.contains("Total Mobs|1") && it.contains("Mobs since Inq|1") }, hud().toString())
        // The dug burrow message must show as one burrow a tick later.
        host.serverChat("§eYou dug out a Griffin Burrow! §7(1/4)")
        host.ticks(1)
        assertTrue(hud().joinToString("|").contains("Burrows|1"), hud().toString())
        // The rare drop line carries +250 magic find, which the magic find tracker shows as 250%
        // for the Daedalus Stick.
        host.serverChat("§6§lRARE DROP! §r§5Daedalus Stick §b(+250 ✯ Magic Find)")
        host.ticks(1)
        assertTrue(hud().contains("§6Daedalus Stick§7: §b250%"), hud().toString())
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
    }

    @Test
    fun theEventTrackerResetShowsZeroTheNextTick() {
        val area = inHubWithSpade()
        // Starts from seven mobs; confirming the event reset must show 0 on the next tick.
        DataManager.dianaTrackerMayorData.mobs.TOTAL_MOBS = 7
        DianaMobs.updateLines()
        assertTrue(countingTrackers().contains("Total Mobs|7"))
        host.type("sboresetmayortracker")
        host.ticks(1)
        (host.mc.gui.screen() as GuiLibScreen).click("Reset")
        host.ticks(1)
        assertTrue(hud().joinToString("|").contains("Total Mobs|0"), hud().toString())
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
    }

    /** One frame of the open inventory, with the overlays drawn over it and the mouse where it is. */
    private fun inventoryFrame(): GuiGraphicsExtractor = GuiGraphicsExtractor().also {
        // Mouse positions are in window pixels; dividing by the GUI scale gives the GUI
        // coordinates the overlays use.
        val screen = host.mc.gui.screen()!!
        val scale = host.mc.window.guiScale
        val x = host.mc.mouseHandler.xpos().toInt() / scale; val y = host.mc.mouseHandler.ypos().toInt() / scale
        // Fires the after-extract screen event by hand, where the overlays draw over the open
        // screen; the returned frame's texts and places can then be read.
        ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, it, x, y, 1f)
    }

    /** Opens the inventory and puts the mouse on the first overlay text that is [text]. */
    private fun pointAt(text: String) {
        host.mc.gui.setScreen(InventoryScreen(host.mc.player!!))
        host.ticks(2)
        val frame = inventoryFrame()
        // places holds an x, y pair for the text at the same index; the mouse goes 1 past that
        // corner to land inside the text. A text that was not drawn gives index -1 and fails here.
        val at = frame.places[frame.texts.indexOf(text)]
        host.mc.mouseHandler.setPos((at[0] + 1.0) * host.mc.window.guiScale, (at[1] + 1.0) * host.mc.window.guiScale)
    }

    @Test
    fun withCombinedLootLinesHoveringALineShowsItsLsCount() {
        val area = inHubWithSpade()
        // With combined loot lines, one Chimera line holds both counts; hovering it shows the
        // lootshare part, 1 here, as LS count: 1.
        Trackers.combineLootLines = true
        DataManager.dianaTrackerMayorData.items.CHIMERA = 2
        DataManager.dianaTrackerMayorData.items.CHIMERA_LS = 1
        DianaLoot.updateLines()
        pointAt("Chimera")
        assertTrue(inventoryFrame().texts.contains("LS count: 1"))
        host.mc.gui.setScreen(null)
        Trackers.combineLootLines = false
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
    }

    @Test
    fun clickingTheLootTrackersViewAndSortBadgesMovesThemToTheirNextChoice() {
        val area = inHubWithSpade()
        Trackers.lootTracker = Trackers.TrackerMode.EVENT
        Trackers.mobTracker = Trackers.TrackerMode.OFF
        Trackers.legacyTrackers = emptySet()
        // With the mob tracker off, the first Event text is the loot tracker's mode badge; a left
        // press moves EVENT to SESSION.
        pointAt("Event")
        host.mc.mouseHandler.onButton(0, true)
        assertEquals(Trackers.TrackerMode.SESSION, Trackers.lootTracker)
        // The sort badge goes from DEFAULT to PRICE_DESC, shown as Price ↓ in the title.
        pointAt("Default")
        host.mc.mouseHandler.onButton(0, true)
        assertEquals(Trackers.LootSort.PRICE_DESC, Trackers.lootSort)
        host.mc.gui.setScreen(null)
        host.ticks(1)
        assertTrue(hud().joinToString("|").contains("Diana Loot|Session|Price ↓"), hud().toString())
        // Puts mode and sort back for later tests.
        Trackers.lootTracker = Trackers.TrackerMode.EVENT
        Trackers.lootSort = Trackers.LootSort.DEFAULT
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
    }

    @Test
    fun theWheelInTheEditorScalesAnOverlayAndTheScaleIsSavedAndLoadedAgain() {
        host.type("sboguis")
        val editor = host.mc.gui.screen() as OverlayEditScreen
        host.ticks(1)
        // The last overlay shown is the one the wheel finds over its corner.
        val loot = OverlayManager.overlays.last { it.checkCondition() }
        // A wheel turn of 5 at the overlay's base corner must scale it to 1.5; closing the editor
        // saves that to overlays.json.
        assertTrue(editor.mouseScrolled(loot.baseX.toDouble(), loot.baseY.toDouble(), 0.0, 5.0))
        host.mc.gui.setScreen(null)
        assertEquals(1.5f, loot.scale)
        assertTrue(Files.readString(SboFolder.account.resolve("overlays.json")).contains("1.5"))

        // Setting 1 in memory and reloading must read 1.5 back; the saved entry is then set to 1
        // and reloaded so no scale is left behind.
        loot.scale = 1f
        OverlayManager.reloadPositions()
        assertEquals(1.5f, loot.scale)
        DataManager.overlayData.overlays.getValue(loot.name).scale = 1f
        OverlayManager.reloadPositions()
    }

    @Test
    fun sboeventsOpensTheEventsWindow() {
        host.type("sboevents")
        host.ticks(1)
        assertEquals("Diana Events", host.mc.gui.screen()!!.title.string)
        host.mc.gui.setScreen(null)
    }

    @Test
    fun theEventsWindowSortsShowsTheTotalAChosenEventsDetailsAndTheChartByTheChosenMetric() {
        // Builds one past event, year 400 with 3 Chimeras and 77 burrows, and the current year 401
        // with 1 Chimera; by default the current year is listed first.
        DataManager.pastDianaEventsData.events = mutableListOf(DianaTrackerMayorData(year = 400).apply { items.CHIMERA = 3; items.TOTAL_BURROWS = 77 })
        DataManager.dianaTrackerMayorData = DianaTrackerMayorData(year = 401).apply { items.CHIMERA = 1 }
        EventsGui.open()
        val window = host.mc.gui.screen() as GuiLibScreen
        fun shown() = window.tree.dump()
        assertTrue(shown().indexOf("Year 401 (current)") < shown().indexOf("Year 400"))
        // Sorting by Chimeras puts 400, with 3, ahead of 401, with 1.
        window.click("#sort Chimeras")
        assertTrue(shown().indexOf("Year 400") < shown().indexOf("Year 401 (current)"))
        assertTrue(shown().contains("\"Total\""))

        // Choosing a year shows its details, including 77 burrows.
        window.click("Year 400")
        assertTrue(shown().contains("events-details-title \"Year 400\""), shown())
        assertTrue(shown().contains("\"Burrows\"\n") && shown().contains("\"77\""), shown())
        // With the Chimeras metric, the bars are relative to the largest value: 3 fills 100% and 1
        // of 3 shows 33%.
        window.click("#metric Chimeras")
        assertTrue(shown().contains("height: 100%]\n        span.events-bar-value \"Chimeras 3\""), shown())
        assertTrue(shown().contains("height: 33%]\n        span.events-bar-value \"Chimeras 1\""), shown())
        host.mc.gui.setScreen(null)
        // Clears the past events so they do not show in later tests.
        DataManager.pastDianaEventsData.events.clear()
    }
}
