/*
 * Serializable titled step whose details default to an empty list when omitted from input.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class PathStep(
    val title: String,
    val details: List<PathDetail> = emptyList(),
)
