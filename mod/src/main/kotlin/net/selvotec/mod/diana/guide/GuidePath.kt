package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * A multi-step path through the content. [goal] is the end state the [steps] lead to.
 */
@Serializable
data class GuidePath(
    val steps: List<PathStep>,
    val goal: String
)
