package net.selvotec.mod.diana.guide.tabs

/**
 * Declaration order fixes ordinal and compareTo; reordering constants changes both.
 */
enum class MfState {
    HAVE,
    PARTIAL,
    MISSING,
    UNKNOWN,
    SOMETIMES,
    ;

    // Only HAVE and PARTIAL count.
    val counts: Boolean get() = this == HAVE || this == PARTIAL
}
