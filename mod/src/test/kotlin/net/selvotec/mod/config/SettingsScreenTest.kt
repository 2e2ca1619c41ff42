/*
 * Drives the settings window end to end through TestHost. Each test types the command, waits a
 * tick, then clicks, types and presses keys on the open GuiLibScreen. It checks both the text dump
 * of the widget tree and the setting objects, and sometimes settings.json on disk. Settings
 * singletons and the account's settings file are shared by every test, so tests that change a
 * value put it back before they return. close() clears the screen after each test so a window left
 * open cannot reach the next one.
 */
package net.selvotec.mod.config

import java.nio.file.Files
import net.minecraft.client.gui.screens.Screen
import net.selvotec.guilib.fabric.GuiLibScreen
import net.selvotec.mod.TestHost
import net.selvotec.mod.guis.ConfirmGui
import net.selvotec.mod.settings.SettingsChanges
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.settings.categories.Debug
import net.selvotec.mod.settings.categories.General
import net.selvotec.mod.settings.categories.Keybinds
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.SboFolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class SettingsScreenTest {
    /**
     * Read again on every access rather than cached, so it follows a swap to another screen such
     * as the confirm dialog. The cast throws when no GuiLibScreen is open.
     */
    private val screen get() = TestHost.mc.gui.screen() as GuiLibScreen
    /**
     * Assertions search this dump for quoted labels, ids and selector-like paths, and pass it as
     * the failure message so a miss shows the whole tree.
     */
    private val tree get() = screen.tree.dump()

    /** /sbo, as the player types it; the window opens on the next tick. */
    private fun openSettings(): GuiLibScreen {
        // The value is discarded; the mc getter is evaluated only for its effect before the
        // command is typed.
        TestHost.mc
        TestHost.type("sbo")
        TestHost.ticks(1)
        return screen
    }

    @AfterEach
    fun close() = TestHost.mc.gui.setScreen(null)

    @Test
    fun sboOpensTheSettingsAndAToggleIsSaved() {
        openSettings()
        // Each name is wrapped in quotes so it must match a label's text, not just part of an id
        // or another label.
        assertTrue(listOf("Burrows", "Warps", "Keybinds", "General", "Themes", "Debug").all { "\"$it\"" in tree }, tree)
        screen.click("Debug")
        assertTrue("Lootshare Display Test" in tree, tree)
        screen.click("#lootshareDisplayTest")
        assertTrue(Debug.lootshareDisplayTest)
        // The file is read right after the click with no tick between, so the test requires the
        // save to be on disk by then.
        assertTrue("\"lootshareDisplayTest\": true" in Files.readString(SboFolder.account.resolve("settings.json")))
        // Clicking again turns the toggle back off, so neither the singleton nor settings.json
        // carries the change into later tests.
        screen.click("#lootshareDisplayTest")
    }

    @Test
    fun aNumberOutOfItsRangeIsRefused() {
        openSettings().click("General")
        screen.click("#fastAotvDelay")
        // The row's hint gives a range of 2 to 4, so "9" is refused and the stored value stays at
        // 2.
        screen.type("9")
        assertEquals(2, General.fastAotvDelay)
        assertTrue("\"Range: 2 - 4\"" in tree, tree)
    }

    @Test
    fun searchFindsBySomeWordsAndJumpsToAGreyedEntryWithItsReason() {
        openSettings().click("Search settings")
        // Only some words of the entry are typed, so the search must match words in any order
        // rather than the whole label.
        screen.type("aotv ticks")
        screen.click("General › Fast AOTV")
        // The selector requires the jumped-to row to be both focused and disabled, and the reason
        // must be shown beside it.
        assertTrue("div.cfg-row.focused.disabled#fastAotvDelay" in tree && "\"Needs Fast AOTV\"" in tree, tree)
        // One escape from the search result closes the whole window, which leaves no screen open.
        screen.key("escape")
        assertEquals(null, TestHost.mc.gui.screen())
    }

    @Test
    fun aTextListsAddedLineShowsAtOnceAndTakesTypedText() {
        openSettings().click("Rare Mobs")
        screen.click("#announceMantiText")
        screen.click("Add")
        // Clicking the new line's placeholder focuses that input so the typed text goes into it.
        screen.click("Line 2")
        screen.type("hi")
        assertTrue("value=hi placeholder=Line 2" in tree, tree)
        // As with toggles, the typed text must be in settings.json without a tick.
        assertTrue("\"hi\"" in Files.readString(SboFolder.account.resolve("settings.json")))
        screen.click("Remove")
        assertEquals(listOf("hi"), net.selvotec.mod.settings.categories.RareMobs.announceMantiText.toList())
        // Puts back a one-entry empty array, so later tests see the list in its starting state.
        net.selvotec.mod.settings.categories.RareMobs.announceMantiText = arrayOf("")
    }

    @Test
    fun aKeyFieldBindsAMouseButtonThatFiresItsKeyAndEscapeUnbinds() {
        openSettings().click("Keybinds")
        screen.click("#sendCoordsKey")
        // Button index 3 is expected to be stored under the name "key.mouse.4".
        TestHost.mc.mouseHandler.onButton(3, true)
        assertEquals("key.mouse.4", Keybinds.sendCoordsKey)
        // While the field is listening, escape unbinds it to UNBOUND instead of closing the
        // window.
        screen.key("escape")
        assertEquals(KeybindEntry.UNBOUND, Keybinds.sendCoordsKey)
        screen.click("#sendCoordsKey")
        TestHost.mc.mouseHandler.onButton(3, true)
        // The window is closed after binding, so the next press goes to the key handling and not
        // to the field.
        TestHost.mc.gui.setScreen(null)
        // The count before the press lets drop(sent) isolate what the binding sends.
        val sent = TestHost.sent.size
        TestHost.mc.mouseHandler.onButton(3, true)
        // The button is held for one tick before release. single() then requires exactly one
        // message, one that starts with "x: ".
        TestHost.ticks(1)
        TestHost.mc.mouseHandler.onButton(3, false)
        assertTrue(TestHost.sent.drop(sent).single().startsWith("x: "), TestHost.sent.toString())
        Keybinds.sendCoordsKey = KeybindEntry.UNBOUND
    }

    @Test
    fun aCautionAsksBeforeTurningOnAndCancelLeavesItOff() {
        openSettings().click("Burrows")
        // Turning on a setting that has a caution first shows a warning dialog, and the value is
        // not changed yet.
        screen.click("#spadeGuessOptimizer")
        assertTrue("Work in progress" in tree, tree)
        screen.click("Cancel")
        assertFalse(Burrows.spadeGuessOptimizer)
        // After Cancel the warning is gone from the tree, and the setting stays off.
        assertFalse("Work in progress" in tree)
    }

    @Test
    fun aNewVersionAnnouncesItsSettingsOnceAndCanTurnThemOff() {
        TestHost.mc
        val data = DataManager.sboData
        // The stored versions make an announcement due, and the empty opened version means the
        // what's-new panel has not been opened.
        data.settingsVersion = "0.7.1"
        data.whatsNewChatVersion = "0.7.1"
        data.whatsNewOpenedVersion = ""
        // With this on, settings added after the stored version are expected to start switched
        // off.
        General.disableNewSettings = true
        SettingsChanges.init()
        // announce runs twice, but the chat must hold only one "new settings in" line.
        SettingsChanges.announce()
        SettingsChanges.announce()
        TestHost.ticks(1)
        // Loadout Keybinds came in 0.8.0 and was on by default.
        assertFalse(Keybinds.loadoutKeybinds)
        assertEquals(1, TestHost.chat.count { "new settings in" in it }, TestHost.chat.toString())
        TestHost.click("new settings in")
        TestHost.ticks(1)
        // Clicking the chat line opens the window on the what's-new category and records its
        // version as opened.
        assertTrue("\"What's New in 1.0.0\"" in tree && "button.cfg-category.cfg-whatsnew [active" in tree, tree)
        assertEquals("1.0.0", data.whatsNewOpenedVersion)
        // Restores both globals that the test changed.
        General.disableNewSettings = false
        Keybinds.loadoutKeybinds = true
    }

    @Test
    fun confirmGuiRestoresTheScreenUnderItAndRunsTheChosenAction() {
        // This instance is kept to check that the very same screen comes back under each dialog.
        val previous: Screen = openSettings()
        val ran = mutableListOf<String>()
        // Each call opens a new dialog. The trailing lambda is the confirm action, and onReject is
        // the cancel action.
        fun ask() = ConfirmGui.open("Reset?", onReject = { ran += "reject" }) { ran += "confirm" }
        ask()
        assertEquals("Reset?", screen.title.string)
        screen.click("Confirm")
        assertSame(previous, TestHost.mc.gui.screen())
        ask()
        screen.click("Cancel")
        ask()
        screen.key("escape")
        // Escape counts as a reject. The order shows that each dialog ran exactly the callback its
        // button chose.
        assertEquals(listOf("confirm", "reject", "reject"), ran)
        assertSame(previous, TestHost.mc.gui.screen())
    }
}
