package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A player as a party sees them: the stats of one party type and sub type. */
@Serializable
data class MemberView(
    val uuid: String,
    val name: String,
    val stats: Map<String, JsonElement> = emptyMap(),
    val reported: Map<String, ReportedStat> = emptyMap(),
)
