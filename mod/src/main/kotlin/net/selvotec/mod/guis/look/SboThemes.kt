package net.selvotec.mod.guis.look

/** The themes of SBO's windows; each is a class of themes.css (`theme-<id>`). */
object SboThemes {
    const val DEFAULT = "sbo-dark"

    /** A theme: [example] themes are samples to copy and sort after the others. */
    class Theme(val id: String, val label: String, val example: Boolean = false, val hypixelColors: Boolean = false, val marks: Boolean = false)

    private val THEMES = listOf(
        Theme(DEFAULT, "SBO Dark", marks = true),
        Theme("sbo-light", "SBO Light", marks = true),
        Theme("hypixel", "Hypixel", hypixelColors = true),
    )

    fun all(): List<Theme> = THEMES.sortedWith(LabelComparator(ExampleComparator()))

    /** The theme with [id]; an unknown id gives the default theme. */
    fun find(id: String): Theme = THEMES.firstOrNull { it.id == id } ?: THEMES.first()
}
