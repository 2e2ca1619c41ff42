/*
 * Serializable titled list of guide attributes with an optional note.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideAttributeGroup (
    val title: String,
    val note: String? = null,
    val list: List<GuideAttribute>
)
