/*
 * Serializable record pairing a WornPiece with a Long value, encodable through
 * kotlinx.serialization.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

@Serializable
data class EquipRead(
    val piece: WornPiece,
    val at: Long,
)
