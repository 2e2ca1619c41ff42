package net.selvotec.mod.profileviewer

import kotlinx.serialization.Serializable

/**
 * One saved loadout: its name, and which sets build its armor and equipment.
 */
@Serializable
data class LoadoutItems(
    val name: String = "",
    val armorSet: Int? = null,
    val equipmentSet: Int? = null,
)
