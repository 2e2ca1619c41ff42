/*
 * Serializable named loadout with optional armor and equipment set numbers.
 */
package net.selvotec.mod.profileviewer

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent.
 */
@Serializable
data class LoadoutItems(
    val name: String = "",
    val armorSet: Int? = null,
    val equipmentSet: Int? = null,
)
