package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * Tracking data of the Diana guide.
 *
 * Fields:
 *   max       - The maximum value.
 *   sources   - The MF sources.
 *   scenarios - The tracking scenarios.
 */
@Serializable
data class GuideTracking(
    val max: Double,
    val sources: List<MfSource>,
    val scenarios: List<TrackingScenario>
)
