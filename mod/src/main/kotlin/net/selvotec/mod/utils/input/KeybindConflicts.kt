package net.selvotec.mod.utils.input

import net.minecraft.client.KeyMapping
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.network.chat.Component
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.config.KeybindEntry
import net.selvotec.mod.settings.Settings

/**
 * Keys bound both to an SBO keybind and to a vanilla key mapping. Menu-only keybinds act only inside
 * their menu, so they never clash with the game's keys.
 */
object KeybindConflicts {
    private fun sboKeys(): List<KeybindEntry> =
        Settings.children.flatMap { it.entries }.filterIsInstance<KeybindEntry>().filter { !it.menuOnly }

    /** Each SBO keybind lists the other SBO keybinds and the vanilla mappings on its key. */
    fun init() {
        for (entry in sboKeys()) {
            entry.conflicts = {
                val key = entry.get()
                if (key == KeybindEntry.UNBOUND) emptyList()
                else sboKeys().filter { it !== entry && it.get() == key }.map { it.name } +
                    mc.options.keyMappings.filter { it.saveString() == key }.map { Component.translatable(it.name).string }
            }
        }
    }

    /** Marks the controls-list button of a vanilla mapping whose key an SBO keybind also uses. */
    @JvmStatic
    fun markMinecraftKey(key: KeyMapping, button: Button): Boolean {
        if (key.isUnbound) return false
        val clashes = sboKeys().filter { it.get() == key.saveString() }
        if (clashes.isEmpty()) return false
        button.tooltip = Tooltip.create(Component.literal("Also bound in SBO: " + clashes.joinToString { it.name }))
        return true
    }
}
