/*
 * Serializable request body naming players by uuid or name, plus optional flags, all defaulting to
 * null.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class ViewerStatsBody(
    val uuids: List<String>? = null,
    val names: List<String>? = null,
    val refresh: Boolean? = null,
    val items: Boolean? = null,
    val force: Boolean? = null
)
