/*
 * Models a serialized badge list reply carrying badges, team members and ranks keyed by string.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input decode to false, null or empty.
 */
@Serializable
data class BadgeListResponse(
    @SerialName("Success") val success: Boolean = false,
    val version: String? = null,
    val unchanged: Boolean = false,
    val badges: List<SboBadge> = emptyList(),
    val team: List<TeamMember> = emptyList(),
    val ranks: Map<String, BadgeRank> = emptyMap(),
)
