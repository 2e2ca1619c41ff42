/*
 * Holds a party request's member ids, requirements, type, note and size as serializable data.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

/**
 * Because these fields have defaults, decoded input may leave them out.
 */
@Serializable
data class PartyRequest(
    val uuids: List<String>,
    val reqs: Reqs,
    val partyType: String = "Diana",
    val note: String = "",
    val partySize: Int = 6
)
