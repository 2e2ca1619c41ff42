/*
 * Holds a serializable loadout name with optional armor and equipment set numbers.
 */
package net.selvotec.mod.profileviewer

import kotlinx.serialization.Serializable

/**
 * Defaults let input that omits fields decode to an empty name and null sets.
 */
@Serializable
data class LoadoutItems(
    val name: String = "",
    val armorSet: Int? = null,
    val equipmentSet: Int? = null,
)
