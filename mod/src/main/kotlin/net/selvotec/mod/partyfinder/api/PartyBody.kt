package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/** A party to list or update: the draft's settings and the uuids of the Hypixel party members. */
@Serializable
data class PartyBody(
    val partyType: String,
    val subType: String,
    val note: String,
    val partySize: Int,
    val reqs: Map<String, String>,
    val options: Map<String, String>,
    val wantedRoles: List<String>,
    val ownRole: String? = null,
    val members: List<String> = emptyList(),
)

/** The party a call is about. */
@Serializable
data class PartyIdBody(val partyId: String)

/** The players to check against a party type, per scope (sub type and options). */
@Serializable
data class CheckBody(val partyType: String, val uuids: List<String>, val scopes: List<CheckScope>)
