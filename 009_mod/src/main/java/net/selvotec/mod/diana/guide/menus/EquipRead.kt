package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

/** One "You equipped an X!" message: the piece put on and when. */
@Serializable
data class EquipRead(val piece: WornPiece, val at: Long)
