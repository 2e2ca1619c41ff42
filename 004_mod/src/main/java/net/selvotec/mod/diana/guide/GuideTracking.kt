/*
 * Serializable holder of a max value plus lists of MfSource and TrackingScenario entries.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideTracking(val max: Double, val sources: List<MfSource>, val scenarios: List<TrackingScenario>)
