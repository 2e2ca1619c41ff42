/*
 * Describes a serializable item choice whose tier and rarity options decide which minimum field,
 * if any, applies.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class ItemChoice(
    val id: String,
    val label: String = id,
    val tiers: Boolean = false,
    val minLevel: Int? = null,
    val rarity: String? = null,
    val rarities: List<String> = emptyList()
) {
    /**
     * Tiers win over rarities, and one or no rarities gives null.
     */
    val minimumField: String?
        get() = when {
            tiers -> "minTier"
            rarities.size > 1 -> "minRarity"
            else -> null
        }
}
