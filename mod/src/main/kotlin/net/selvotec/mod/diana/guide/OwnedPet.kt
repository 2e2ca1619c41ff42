package net.selvotec.mod.diana.guide

/** Ein Pet mit Typ, Tier und optionalem gehaltenen Item. */
data class OwnedPet(val type: String, val tier: String, val heldItem: String?)
