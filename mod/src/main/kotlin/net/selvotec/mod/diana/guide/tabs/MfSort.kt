package net.selvotec.mod.diana.guide.tabs

/** Sortable columns; the VALUE and PER_VALUE labels take the given unit. */
internal enum class MfSort(val firstDir: Int, val numeric: Boolean) {
    /**
     * firstDir is each column's starting direction; only VALUE starts at -1, opposite the others.
     */
    NAME(1, false), FROM(1, false), VALUE(-1, true),
    STATUS(1, false), PRICE(1, true), PER_VALUE(1, true);

    fun label(unit: String) = when (this) {
        NAME -> "Source"
        FROM -> "From"
        VALUE -> unit
        STATUS -> "Status"
        PRICE -> "Price"
        PER_VALUE -> "Per $unit"
    }
}
