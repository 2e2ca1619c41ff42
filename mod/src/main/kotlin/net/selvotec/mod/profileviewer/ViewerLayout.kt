package net.selvotec.mod.profileviewer

/**
 * Layout tables keyed by plain category or stat key strings. Keys are matched exactly and
 * case-sensitively, so a misspelled key simply matches nothing; categories absent from TOP or
 * PER_VALUE have no entry there.
 */
object ViewerLayout {

    // Categories removed entirely from the UI.
    val HIDDEN_CATEGORIES: Set<String> = setOf(
        "bestiary",
    )

    // Individual stats removed from category lists.
    val HIDDEN_STATS: Set<String> = setOf(
        // fishing
        "frozenBlaze",
        "frozenWaterPungi",
        "safariTickets",
        // slayer
        "slayerLevel",
        // kuudra
        "kuudraCompletions",
        "kuudraWave100",
        // dianaOther
        "dianaAttributes",
        "dianaBestiary",
        "dianaPerks",
    )

    // Stats displayed in the centered card header (above the category columns).
    // Key: category key, Value: ordered list of stat keys to show.
    val TOP: Map<String, List<String>> = mapOf(
        "fishing" to listOf("trophyFisher", "trophyFishCaught", "bloodshotBelt"),
    )

    // Per-value stat groups, keyed by category key.
    val PER_VALUE: Map<String, List<PerValue>> = mapOf(
        "kuudra" to listOf(PerValue("waves", "kuudraHighestWave", "tier")),
    )

    // Categories where only one input path exists — the dropdown is hidden.
    val NO_SUBCATEGORIES: Set<String> = setOf("kuudra")
}
