/*
 * Checks the config library against temporary directories. It covers reading a hand-commented
 * settings file and saving it back, keeping a file with a syntax error untouched, switching an
 * option off and back, version ordering, the what's-new list and master toggles. Root wraps Page
 * at file version 2. Versions holds settings tagged with since versions.
 */
package net.selvotec.mod.config

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ConfigTest {
    enum class Mode { @OffOption OFF, ON, BIG }

    object Page : Category("Page") {
        var guesses by boolean(true)
        /**
         * lines depends on guesses, so it reads false while guesses is false.
         */
        var lines by boolean(true) { depends(::guesses) }
        /**
         * extraLines, declared after this sub, is switched off when the file lists Extra under
         * sbo:disabledSubs.
         */
        init { sub { title = "Extra" } }
        var mode by option(Mode.ON)
        var extraLines by boolean(true)
    }

    /**
     * The saved file records rconfig:version 2. The lambda removes the old key.
     */
    object Root : Config("Settings", "settings.json", 2, { it.remove("old") }) {
        override val children = listOf(Page)
    }

    object Changes : Category("Changes") {
        var old by boolean(true) { since = "0.7.0" }
        var edge by boolean(true) { since = "0.8.0" }
        var newer by boolean(true) { since = "0.8.1-beta.1" }
        var newest by boolean(true) { since = "0.8.1" }
    }

    object Versions : Config("Versions", "versions.json", 1, {}) {
        override val children = listOf(Changes)
    }

    @TempDir
    lateinit var dir: Path

    @Test
    fun settingsLoadFromTheCommentedFileAndSaveBack() {
        Files.writeString(dir.resolve("settings.json"), """
            {
                // written by hand
                "Page": { "guesses": false, "mode": "big", "sbo:disabledSubs": ["Extra"] }
            }
        """.trimIndent())
        Root.loadFrom(dir)
        assertTrue(Root.existed)
        // A dependent follows its requirement, and a disabled sub switches its toggles off.
        assertFalse(Page.guesses)
        assertFalse(Page.lines)
        assertFalse(Page.extraLines)
        assertEquals(Mode.BIG, Page.mode)

        // Turning the requirement back on brings the dependent back to true.
        Page.guesses = true
        assertTrue(Page.lines)
        Root.save()
        val saved = Files.readString(dir.resolve("settings.json"))
        assertTrue(saved.contains("\"rconfig:version\": 2") && saved.contains("\"guesses\": true") && saved.contains("\"sbo:disabledSubs\""), saved)
    }

    @Test
    fun aSettingsFileWithASyntaxSlipIsNotWrittenOverWithTheDefaults() {
        // The doubled comma makes the file unreadable. Defaults load, so guesses stays true, and
        // the file is left exactly as written.
        val slip = "{\n    \"Page\": { \"guesses\": false,, }\n"
        Files.writeString(dir.resolve("settings.json"), slip)
        Root.loadFrom(dir)
        assertTrue(Page.guesses)
        assertEquals(slip, Files.readString(dir.resolve("settings.json")))
    }

    @Test
    fun anOptionSwitchesOffAndBackToItsLastValue() {
        Root.loadFrom(dir)
        val entry = Page.entries.first { it.id == "mode" } as OptionEntry<*>
        Page.mode = Mode.BIG
        // Switching off sets OFF. Switching back on restores the earlier BIG.
        switchTo(entry, false)
        assertEquals(Mode.OFF, Page.mode)
        switchTo(entry, true)
        assertEquals(Mode.BIG, Page.mode)
        // A beta sorts before its release, and lineStart of 0.8.0 sorts before even 0.8.0-alpha.1.
        assertTrue(ModVersion.parse("0.8.1-beta.2")!! < ModVersion.parse("0.8.1")!!)
        assertTrue(ModVersion.parse("0.8.0")!!.lineStart < ModVersion.parse("0.8.0-alpha.1")!!)
    }

    @Test
    fun whatsNewTakesSettingsAfterTheOldVersionUpToTheNewNewestFirst() {
        // From after 0.8.0 up to 0.8.1, old and edge are left out, and newer and newest are
        // returned with newest first.
        val hits = newSettings(Versions, ModVersion.parse("0.8.0")!!, ModVersion.parse("0.8.1")!!)
        assertEquals(listOf("newest", "newer"), hits.map { (it.element as ConfigEntry<*>).id })
    }

    @Test
    fun aMasterToggleGivesInvertedWhateverTheValue() {
        val master = BooleanEntry("master", false, "Master", "")
        val entry = BooleanEntry("entry", true, "Entry", "")
        // With the master off, the entry reads its own true. With the master on, it reads false.
        // Once inverted and set false, it reads true while its own value stays false.
        entry.masterToggle = master
        assertTrue(entry.get())
        master.set(true)
        assertFalse(entry.get())
        entry.inverted = true
        entry.set(false)
        assertTrue(entry.get())
        assertFalse(entry.valueIgnoringMasterToggle())
    }
}
