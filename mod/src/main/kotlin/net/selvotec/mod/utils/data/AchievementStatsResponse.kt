/*
 * Models a decoded achievement stats reply: a success flag, optional stats and optional error
 * text.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any absent JSON key falls back to false or null.
 */
@Serializable
data class AchievementStatsResponse(
    @SerialName("Success") val success: Boolean = false,
    @SerialName("Stats") val stats: AchievementStats? = null,
    @SerialName("Error") val error: String? = null,
)
