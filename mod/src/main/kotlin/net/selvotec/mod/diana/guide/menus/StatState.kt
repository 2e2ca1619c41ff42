/*
 * Serializable stat snapshot; every field has a default, so kotlinx.serialization accepts input
 * missing any field.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

@Serializable
data class StatState(
    val total: Double? = null,
    val sources: Map<String, Double>? = null,
    val complete: Boolean = false,
    val readAt: Long? = null
)
