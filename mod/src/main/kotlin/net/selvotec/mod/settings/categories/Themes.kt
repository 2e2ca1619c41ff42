/*
 * Declares three choice entries for the look of the mod's windows and lets callers ask whether the
 * loaded settings file held a theme.
 */
package net.selvotec.mod.settings.categories

import net.selvotec.mod.config.Category
import net.selvotec.mod.config.Choice
import net.selvotec.mod.config.EntriesBuilder.Companion.literal
import net.selvotec.mod.config.configEntry
import net.selvotec.mod.guis.look.SboFonts
import net.selvotec.mod.guis.look.SboThemes
import net.selvotec.mod.settings.Settings

object Themes : Category("Themes") {
    override val description = "The look of SBO's windows."

    var theme: String by choice(SboThemes.DEFAULT) {
        name = literal("Theme")
        description = literal("The colours of SBO's windows.")
        // options is a lambda, so the list of themes is built from SboThemes.all() each time it is
        // called rather than once.
        options = { SboThemes.all().map { Choice(it.id, it.label) } }
    }

    var font: String by choice(SboFonts.DEFAULT) {
        name = literal("Font")
        description = literal("The font of SBO's windows.")
        // Each pair in SboFonts.ALL is taken apart into an id and a label for its Choice.
        options = { SboFonts.ALL.map { (id, label) -> Choice(id, label) } }
    }

    var itemsLoading: String by choice("simple") {
        name = literal("Items Loading")
        description = literal("How items show while they load in the profile viewer.")
        options = { listOf(Choice("off", "Off"), Choice("simple", "Simple")) }
    }

    /** Whether the loaded settings file held a theme. */
    val inFile: Boolean get() = Settings.inFile(::theme.configEntry()!!)
}
