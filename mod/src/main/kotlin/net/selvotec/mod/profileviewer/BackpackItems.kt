/*
 * Serializable backpack at a slot; items may hold null entries, and absent icon or items decode as
 * null or empty.
 */
package net.selvotec.mod.profileviewer

import kotlinx.serialization.Serializable

@Serializable
data class BackpackItems(
    val slot: Int,
    val icon: DisplayItem? = null,
    val items: List<DisplayItem?> = emptyList()
)
