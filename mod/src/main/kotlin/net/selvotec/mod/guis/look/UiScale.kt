package net.selvotec.mod.guis.look

import kotlin.math.roundToInt
import net.selvotec.guilib.core.dsl.ComponentScope
import net.selvotec.mod.settings.categories.Themes

/** The size of SBO's windows against the game's GUI scale. */
object UiScale {
    const val DEFAULT = 1f

    /** A window's own scale setting, kept within 50% and 200%. */
    fun own(value: Double): Float = value.toFloat().coerceIn(0.5f, 2f)
}

/** Scales the window by [scale] (a `scale-<percent>` class of themes.css). */
fun ComponentScope.useSboScale(scale: Float = UiScale.DEFAULT) {
    useBodyClass("scale-${(scale * 100).roundToInt()}", scale != UiScale.DEFAULT)
}

/**
 * Gives the window [name] the chosen theme (or its own [theme]) and font as classes of themes.css;
 * with [ownFont] the theme keeps its own font. Returns the theme shown.
 */
fun ComponentScope.useSboTheme(name: String, theme: String? = null, ownFont: Boolean = false): SboThemes.Theme {
    val shown = SboThemes.find(theme ?: Themes.theme)
    useBodyClass("sbo-$name", true)
    useBodyClass("theme-${shown.id}", true)
    useBodyClass("font-${SboFonts.resolve(null)}", !ownFont)
    return shown
}
