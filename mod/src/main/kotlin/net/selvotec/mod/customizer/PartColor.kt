package net.selvotec.mod.customizer

import kotlinx.serialization.Serializable
import net.minecraft.network.chat.Style

/**
 * Per-part color entry: a base [color], an optional gradient ([to] plus
 * optional [mid] stops), a per-part [effect] override and the boolean decorations
 * [bold]/[italic]/[underline]/[strike].
 */
@Serializable
data class PartColor(
    val color: String,              // base color, first gradient stop
    val to: String? = null,         // end color for a gradient (null = solid)
    val mid: List<String>? = null,  // optional middle stops
    val open: String? = null,
    val close: String? = null,
    val plus: String? = null,
    val effect: String? = null,     // per-part effect override; null = derived in effectOf
    val chain: Boolean? = null,
    val motion: String? = null,
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    val underline: Boolean? = null,
    val strike: Boolean? = null,
    val before: String? = null,     // text emitted before the part
    val after: String? = null,      // text emitted after the part
) {
    /** Apply this part's boolean decorations over a [style]. */
    fun styled(style: Style, keepWidth: Boolean = false): Style {
        // Flags only ever switch a decoration on. A null or false flag leaves the incoming style
        // as it was, so a part cannot clear bold or italic inherited from [style]. With keepWidth
        // set, bold is skipped, but a style that is already bold stays bold.
        var s = style
        if (bold == true && !keepWidth) s = s.withBold(true)  // bold widens glyphs, so it is skipped when width must be kept
        // Italic, underline and strike are applied even when keepWidth is set.
        if (italic == true) s = s.withItalic(true)
        if (underline == true) s = s.withUnderlined(true)
        if (strike == true) s = s.withStrikethrough(true)
        return s
    }

    /** Gradient colors: [color, mid..., to], or just [color] for a solid color. */
    val stops: List<String> get() =
        if (to == null) listOf(color) else listOf(color) + (mid ?: emptyList()) + to

    val hasStyle: Boolean
        get() = bold == true || italic == true || underline == true || strike == true

    /** Per-part effect: explicit wins; else "wave" for a "stat" part with a gradient,
     *  else "static". */
    fun effectOf(part: String): String =
        effect ?: (if (part == "stat" && to != null) "wave" else "static")
}
