/*
 * Holds one player's achievement stats as a kotlinx-serializable value.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding fills absent fields, such as -1 for sbLvl or 999999 for
 * killLeaderboard.
 */
@Serializable
data class AchievementStats(
    val name: String = "",
    val sbLvl: Int = -1,
    val eman9: Boolean = false,
    val mythosKills: Int = 0,
    val killLeaderboard: Int = 999999,
    val mythosBestiary: Map<String, Int> = emptyMap(),
    val dianaCarnivalMaxed: Boolean = false,
)
