/*
 * Serializable record of a tracking value, its max, its sources and an optional unverifiedUpTo
 * figure.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class TrackingData(
    val tracking     : Double              = 0.0,
    val max          : Double              = 0.0,
    val sources      : List<TrackingSource> = emptyList(),
    val unverifiedUpTo: Double?            = null,
)
