package net.selvotec.mod.partyfinder

/**
 * A player as seen by the party hints: whether they are fishing, and the
 * name of their area.
 */
data class PartyHintPlayer(val fishing: Boolean, val area: String)
