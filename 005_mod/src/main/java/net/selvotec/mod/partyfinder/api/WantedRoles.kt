package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * Body holding a list of role strings under the "wanted" key.
 */
@Serializable
data class WantedRoles(
    val wanted: List<String> = emptyList()
)
