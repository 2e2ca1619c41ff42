/*
 * Holds a fixed, read-only table from upper-case item ID strings to whole-number values, grouped
 * into Diana drops and mythological rares.
 */
package net.selvotec.mod.utils.data.configs

/**
 * Looking up an unlisted ID with get() returns null, so callers need a default; values are Int,
 * capped near 2.1 billion.
 */
val npcSellValueMap: Map<String, Int> = mapOf(
    "ENCHANTED_GOLD" to 480,

    // Diana related
    "ANCIENT_CLAW" to 200,
    "ENCHANTED_ANCIENT_CLAW" to 32000,
    "GRIFFIN_FEATHER" to 1_000,
    "BRAIDED_GRIFFIN_FEATHER" to 1_000_000,
    "MYTHOS_FRAGMENT" to 25_000,

    // Mythological Rares
    "MYTH_THE_FISH" to 100_000,
    "HILT_OF_REVELATIONS" to 150_000,
    "CRETAN_URN" to 250_000,
    "DWARF_TURTLE_SHELMET" to 250_000,
    "CROCHET_TIGER_PLUSHIE" to 250_000,
    "ANTIQUE_REMEDIES" to 250_000,
    "MINOS_RELIC" to 5_000_000,
    "WASHED_UP_SOUVENIR" to 250_000,
    "DAEDALUS_STICK" to 500_000,

    "CROWN_OF_GREED" to 1_000_000,
    "BRAIN_FOOD" to 1_000_000,
    "FATEFUL_STINGER" to 1_000_000,

    "MANTI_CORE" to 5_000_000,

    "SHIMMERING_WOOL" to 5_000_000
)
