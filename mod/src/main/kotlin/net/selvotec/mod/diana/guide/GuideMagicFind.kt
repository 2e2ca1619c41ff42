package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * A magic-find budget: the maximum [max] broken down by named [sources].
 */
@Serializable
data class GuideMagicFind(
    val max: Double,
    val sources: List<MfSource>
)
