/*
 * Serializable container carrying a list of party views.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * If the parties field is missing on decode, it defaults to an empty list.
 */
@Serializable
data class PartiesData (
    val parties: List<PartyView> = emptyList()
)
