/*
 * Checks that a settings file in the old layout loads into the current setting objects. Saving
 * then rewrites it in the new layout, and the rewritten file loads back with the same values.
 */
package net.selvotec.mod.settings

import net.selvotec.mod.TestHost
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.settings.categories.Warps
import net.selvotec.mod.utils.waypoint.AdditionalHubWarps
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SettingsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun anOldSettingsFileMigratesToTheCurrentIds() {
        // Reading mc starts the shared host before Settings are loaded.
        TestHost.mc
        // Old layout: settings grouped under a "Diana" category, with a list of switched-off subs.
        Files.writeString(dir.resolve("settings.json"), """
            {"Diana": {"spadeGuess": false, "allowedWarps": ["Castle", "Stonks"], "sbo:disabledSubs": ["Diana Burrows"]}, "General": {}}
        """.trimIndent())
        Settings.loadFrom(dir)
        assertFalse(Burrows.spadeGuess)
        // A sub switched off in the old file turns its settings off.
        assertFalse(Burrows.arrowGuess)
        // The old warp names map to the matching AdditionalHubWarps entries.
        assertEquals(setOf(AdditionalHubWarps.CASTLE, AdditionalHubWarps.STONKS), Warps.allowedWarps)
        // Assigning a setting writes the file at once, so it can be read right after.
        Warps.allowedWarps = AdditionalHubWarps.entries.filter { it.warpPoint.unlocked }.toSet()
        val saved = Files.readString(dir.resolve("settings.json"))
        // The rewritten file carries version 2 and no longer has the old "Diana" group.
        assertTrue(saved.contains("\"rconfig:version\": 2") && !saved.contains("\"Diana\""), saved)
        Settings.loadFrom(dir)
        // Loading the migrated file again keeps the migrated value.
        assertFalse(Burrows.spadeGuess)
    }
}
