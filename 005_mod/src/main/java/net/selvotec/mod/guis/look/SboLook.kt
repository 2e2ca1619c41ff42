/*
 * Moves a theme id left in the party finder config into the Themes setting, then clears that
 * config entry and saves it.
 */
package net.selvotec.mod.guis.look

import net.selvotec.mod.settings.Settings
import net.selvotec.mod.settings.categories.Themes
import net.selvotec.mod.utils.data.DataManager

object SboLook {
    const val STYLE = "sbo:ui/themes/themes.css"

    fun init() {
        if (Themes.inFile) return
        val config = DataManager.partyFinderConfigState
        val old = config.theme
        old ?: return
        // Only an id other than sbo-dark that SboThemes.find resolves back to itself is copied;
        // the config entry is cleared either way.
        if (old != "sbo-dark" && SboThemes.find(old).id == old) {
            Themes.theme = old
            Settings.save()
        }
        config.theme = null
        config.save()
    }
}
