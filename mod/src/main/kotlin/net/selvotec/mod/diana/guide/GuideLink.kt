/*
 * Pairs a display label with a URL, serializable through kotlinx.serialization.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding needs both present.
 */
@Serializable
data class GuideLink(
    val label: String,
    val url: String
)
