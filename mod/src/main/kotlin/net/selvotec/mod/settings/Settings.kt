/*
 * Defines the mod's settings config as one object: it hands Config its title, the settings.json
 * file name, and SettingsMigration's version number and migrate function, and names the category
 * objects that make it up.
 */
package net.selvotec.mod.settings

import net.selvotec.mod.config.Config
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.settings.categories.Debug
import net.selvotec.mod.settings.categories.Drops
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.settings.categories.General
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.settings.categories.Keybinds
import net.selvotec.mod.settings.categories.Themes
import net.selvotec.mod.settings.categories.Warps

/** All of SBO's settings, kept in settings.json of the account folder. */
object Settings : Config("Settings", "settings.json", SettingsMigration.VERSION, SettingsMigration::migrate) {
    /**
     * Nine categories, in this order.
     */
    override val children = listOf(Burrows, Warps, RareMobs, Drops, Trackers, Keybinds, General, Themes, Debug)
}
