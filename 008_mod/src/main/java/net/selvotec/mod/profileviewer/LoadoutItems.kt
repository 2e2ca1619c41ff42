/*
 * Serializable loadout whose defaults decode missing fields as an empty name or nulls.
 */
package net.selvotec.mod.profileviewer

import kotlinx.serialization.Serializable

@Serializable
data class LoadoutItems(
    val name: String = "",
    val armorSet: Int? = null,
    val equipmentSet: Int? = null,
)
