/*
 * Serializable item appearance: item is required, model, texture and color may be null, and glint
 * defaults to false.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideItemLook(
    val item: String,
    val model: String? = null,
    val texture: String? = null,
    val color: Int? = null,
    val glint: Boolean = false,
)
