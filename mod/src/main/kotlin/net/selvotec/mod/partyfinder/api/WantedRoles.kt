/*
 * Serializable list of wanted role strings; a missing field decodes as empty.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class WantedRoles(
    val wanted: List<String> = emptyList(),
)
