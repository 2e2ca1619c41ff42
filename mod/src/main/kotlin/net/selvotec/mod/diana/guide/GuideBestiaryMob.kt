/*
 * Serializable bestiary mob entry; maxTier and magicFindPerTier fall back to 20 and 3.0 when
 * missing from input.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideBestiaryMob (
    val key: String,
    val name: String,
    val types: List<String>,
    val maxTier: Int = 20,
    val magicFindPerTier: Double = 3.0
)
