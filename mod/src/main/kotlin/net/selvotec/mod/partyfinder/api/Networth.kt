/*
 * Serializable networth totals; every field has a default, so omitted keys decode as zero or
 * empty.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class Networth(
    val total: Double = 0.0,
    val unsoulbound: Double = 0.0,
    val parts: Map<String, Double> = emptyMap()
)
