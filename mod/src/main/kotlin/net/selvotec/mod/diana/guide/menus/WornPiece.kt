/*
 * Serializable record of one item's id, lore, enchant levels and extras.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; the other fields fall back to their defaults.
 */
@Serializable
data class WornPiece(
    val id: String,
    val lore: List<String> = emptyList(),
    val enchants: Map<String, Int> = emptyMap(),
    val reforge: String? = null,
    val recomb: Boolean = false,
    val scroll: String? = null,
    val name: String = ""
)
