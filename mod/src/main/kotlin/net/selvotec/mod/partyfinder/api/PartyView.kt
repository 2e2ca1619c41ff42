package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A party listed on the party finder, with its leader first among the members. */
@Serializable
data class PartyView(
    val id: String,
    val leader: String,
    val partyType: String,
    val subType: String = "",
    val note: String = "",
    val partySize: Int = 0,
    val reqs: Map<String, JsonElement> = emptyMap(),
    val options: Map<String, String> = emptyMap(),
    val wantedRoles: List<String> = emptyList(),
    val members: List<MemberView> = emptyList(),
    val createdAt: Long = 0L,
)
