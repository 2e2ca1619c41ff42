/*
 * Serializable record of optional menu pieces, a menuAt value, and equipment reads.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class WornState(
    val menu: List<WornPiece>? = null,
    val menuAt: Long? = null,
    val equips: List<EquipRead> = emptyList()
)
