/*
 * Serializable record holding a name, a value and optional info, which is null when omitted.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class TrackingScenario(
    val name: String,
    val value: String,
    val info: String? = null
)
