/*
 * Serializable record of one tracked value, with optional level fields and a label defaulting to
 * id.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to their defaults, so label falls back to the decoded id.
 */
@Serializable
data class TrackingSource(
    val id: String,
    val label: String = id,
    val info: String = "",
    val value: Double = 0.0,
    val max: Double = 0.0,
    val level: Int? = null,
    val maxLevel: Int? = null
)
