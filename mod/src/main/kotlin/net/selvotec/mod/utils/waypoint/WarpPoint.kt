/*
 * Builds name-to-warp-point lookup tables for hub warps.
 */
package net.selvotec.mod.utils.waypoint

import net.selvotec.mod.utils.math.SboVec

val hubWarpPoint = WarpPoint(
    position = SboVec(0.5, 77.0, -0.5),
    true
)

val hubWarps = mapOf(
    "hub" to hubWarpPoint
)

/**
 * Duplicate lowercase names keep the last entry's warp point.
 */
val additionalHubWarps = AdditionalHubWarps.entries.associate { it.lowercaseName to it.warpPoint }
