/*
 * Maps font ids to display names in insertion order, and resolves a usable font id from the
 * caller's choice, then the shared theme font, then the default.
 */
package net.selvotec.mod.guis.look

import net.selvotec.mod.settings.categories.Themes

object SboFonts {
    const val DEFAULT: String = "inter"

    val ALL: Map<String, String> = linkedMapOf(
        "inter" to "Inter",
        "minecraft" to "Minecraft",
        "nunito" to "Nunito",
        "jetbrains-mono" to "JetBrains Mono",
    )

    /**
     * A null id or one not listed falls through, so "comic" with shared font "nunito" returns
     * "nunito".
     */
    fun resolve(own: String?): String {
        if (own != null && own in ALL) return own

        val shared = Themes.font
        if (shared in ALL) return shared

        return DEFAULT
    }
}
