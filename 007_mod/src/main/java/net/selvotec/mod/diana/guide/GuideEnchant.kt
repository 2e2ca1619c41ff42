/*
 * Holds one enchant entry as a serializable record with optional fields.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * Missing level, ultimate or buy decode to their defaults.
 */
@Serializable
data class GuideEnchant(
    val id: String,
    val name: String,
    val level: Int? = null,
    val ultimate: Boolean = false,
    val buy: String? = null,
)
