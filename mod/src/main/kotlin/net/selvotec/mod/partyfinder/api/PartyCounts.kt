/*
 * Carries integer counts keyed by strings as a serializable value.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * A missing counts field decodes to an empty map.
 */
@Serializable
data class PartyCounts(
    val counts: Map<String, Int> = emptyMap()
)
