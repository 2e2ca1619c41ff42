package net.selvotec.mod.profileviewer

/**
 * Small curation overrides for viewer-specific layout cases.
 */
object ViewerLayout {
    /** Categories we never display. */
    val HIDDEN_CATEGORIES = setOf("bestiary")

    /** Stat ids hidden from the viewer. */
    val HIDDEN_STATS = setOf(
        "frozenBlaze", "frozenWaterPungi", "safariTickets", "slayerLevel",
        "kuudraCompletions", "kuudraWave100",
    )

    /** Category → stat ids pinned at the very top. */
    val TOP = mapOf(
        "fishing" to listOf("trophyFisher", "trophyFishCaught", "bloodshotBelt"),
    )

    /** Per-value charts per category. */
    val PER_VALUE = mapOf(
        "kuudra" to listOf(
            PerValue("waves", "kuudraHighestWave", "tier"),
        ),
    )

    /** Categories shown without subcategories. */
    val NO_SUBCATEGORIES = setOf("kuudra")
}
