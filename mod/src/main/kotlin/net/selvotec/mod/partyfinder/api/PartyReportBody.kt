/*
 * Holds a party report as a kotlinx-serializable payload whose details are optional.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * Details defaults to null, so decoding accepts input that leaves it out.
 */
@Serializable
data class PartyReportBody(
    val partyId: String,
    val reason: String,
    val details: String? = null,
)
