package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

/**
 * Snapshot of one bestiary mob entry.
 */
@Serializable
data class BestiaryMob(
    val tier: Int = 0,
    val magicFind: Double = 0.0,
    val maxMagicFind: Double? = null,
    val types: List<String> = emptyList()
)
