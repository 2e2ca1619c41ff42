/*
 * Serializable stat icon definition; model and texture are optional, glint defaults off.
 */
package net.selvotec.mod.partyfinder.gui

import kotlinx.serialization.Serializable

@Serializable
data class StatItem(
    val item: String,
    val model: String? = null,
    val texture: String? = null,
    val glint: Boolean = false,
)
