/*
 * Holds one guide slot as a kotlinx-serializable record, where the six fields without defaults
 * must be present and the rest fall back to empty, null or false.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be left out of the decoded input.
 */
@Serializable
data class GuideSlot(
    val key: String,
    val group: String,
    val type: String,
    val name: String,
    val rarity: String,
    val ids: List<String> = emptyList(),
    val pet: GuidePet? = null,
    val icon: String,
    val badge: String? = null,
    val price: String? = null,
    val buy: String? = null,
    val loreMagicFind: Boolean = false,
    val gains: List<String> = emptyList(),
    val why: String? = null,
    val enchants: List<GuideEnchant> = emptyList(),
    val enchantsNote: String? = null,
    val fragged: String? = null,
    val fraggedHint: String? = null,
    val reforge: String? = null,
    val reforgeHint: String? = null,
    val recomb: Boolean = false,
    val scroll: String? = null,
) {
    /**
     * An explicit price wins; otherwise the first entry of ids is used, so ids ["A","B"] with no
     * price gives "A", and empty ids with no price gives null.
     */
    val priceId: String? get() = price ?: ids.firstOrNull()
}
