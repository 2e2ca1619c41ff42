/*
 * Serializable response pairing per-player stats with failures; either list decodes as empty when
 * absent.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class ViewerStatsData(
    val players: List<PlayerStats> = emptyList(),
    val failed: List<StatsFailure> = emptyList()
)
