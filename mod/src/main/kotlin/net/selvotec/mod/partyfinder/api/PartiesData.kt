/*
 * Serializable wrapper for a list of parties; a missing parties field decodes as an empty list.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class PartiesData(
    val parties: List<PartyView> = emptyList()
)
