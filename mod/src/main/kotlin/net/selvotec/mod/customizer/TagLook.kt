package net.selvotec.mod.customizer

/** A rank tag's look: the rank, the color of the tag part and whether it animates. */
data class TagLook(val rank: String, val color: PartColor?, val animated: Boolean)
