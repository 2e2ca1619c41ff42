/*
 * Serializable request body naming a player by uuid or name, with optional flags that all default
 * to null.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class OwnStatsBody(
    val uuid: String? = null,
    val name: String? = null,
    val refresh: Boolean? = null,
    val items: Boolean? = null,
    val force: Boolean? = null,
    val classAware: Boolean? = null,
)
