package net.selvotec.mod.partyfinder

/** What a Hypixel party finder listing was set up with, as far as it was read. */
data class HypixelListing(val note: String? = null, val tier: String? = null, val combatLevel: Int? = null)
