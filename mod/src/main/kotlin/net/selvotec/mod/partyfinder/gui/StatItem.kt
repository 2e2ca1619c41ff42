/*
 * Serializable item description where only item is required; absent model and texture decode as
 * null and glint as false.
 */
package net.selvotec.mod.partyfinder.gui

import kotlinx.serialization.Serializable

@Serializable
data class StatItem (
    val item: String,
    val model: String? = null,
    val texture: String? = null,
    val glint: Boolean = false
)
