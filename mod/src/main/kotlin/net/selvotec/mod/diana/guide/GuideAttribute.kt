/*
 * Holds one guide attribute entry as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * Input missing the last three fields still decodes, using null or 0.0 for them.
 */
@Serializable
data class GuideAttribute(
    val key: String,
    val name: String,
    val attribute: String,
    val effect: String,
    val priority: String,
    val rarity: String,
    val bazaar: String? = null,
    val magicFindAgainst: String? = null,
    val magicFindPerLevel: Double = 0.0,
)
