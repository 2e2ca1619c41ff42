/*
 * Serializable formatting spec that applies its true-valued flags to a chat Style and picks an
 * effect name for a given part.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.Serializable
import net.minecraft.network.chat.Style

@Serializable
data class PartColor(
    val color: String,
    val to: String? = null,
    val open: String? = null,
    val close: String? = null,
    val plus: String? = null,
    val effect: String? = null,
    val chain: Boolean? = null,
    val motion: String? = null,
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    val underline: Boolean? = null,
    val strike: Boolean? = null,
    val before: String? = null,
    val after: String? = null
) {
    /**
     * Flags only ever switch formatting on, so null or false keeps the incoming style's setting;
     * keepWidth suppresses bold alone.
     */
    fun styled(style: Style, keepWidth: Boolean = false): Style {
        var out = style
        if (bold == true && !keepWidth) out = out.withBold(true)
        if (italic == true) out = out.withItalic(true)
        if (underline == true) out = out.withUnderlined(true)
        if (strike == true) out = out.withStrikethrough(true)
        return out
    }

    val hasStyle: Boolean
        get() = bold == true || italic == true || underline == true || strike == true

    /**
     * An explicit effect always wins; otherwise part "stat" with a non-null to gives "wave", e.g.
     * to="#fff", and everything else gives "static".
     */
    fun effectOf(part: String): String = effect ?: if (part == "stat" && to != null) "wave" else "static"
}
