package net.selvotec.mod.guis.look

import net.selvotec.mod.settings.Settings
import net.selvotec.mod.settings.categories.Themes
import net.selvotec.mod.utils.data.DataManager

object SboLook {
    const val STYLE: String = "sbo:ui/themes/themes.css"

    fun init() {
        moveTheme()
        moveFont()
    }

    // Carries a theme stored in the party finder config over to the settings, then clears it there
    private fun moveTheme() {
        if (Themes.inFile) return

        val legacy = DataManager.partyFinderConfigState.theme ?: return
        // Only an id that SboThemes.find hands back unchanged is copied, and "sbo-dark" never is.
        if (legacy != "sbo-dark" && SboThemes.find(legacy).id == legacy) {
            Themes.theme = legacy
            Settings.save()
        }

        // Cleared even when nothing was copied, so later calls stop at the null check.
        DataManager.partyFinderConfigState.theme = null
        DataManager.partyFinderConfigState.save()
    }

    // Carries a font stored in the party finder config over to the settings, unless one is already chosen there
    private fun moveFont() {
        val legacy = DataManager.partyFinderConfigState.font ?: return
        // A font already chosen in the settings is never overwritten.
        if (legacy != SboFonts.DEFAULT && legacy in SboFonts.ALL && Themes.font == SboFonts.DEFAULT) {
            Themes.font = legacy
            Settings.save()
        }

        DataManager.partyFinderConfigState.font = null
        DataManager.partyFinderConfigState.save()
    }
}
