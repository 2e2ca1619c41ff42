/*
 * Serializable enchantment entry: id and name are required, level and buy may be null, and
 * ultimate defaults to false.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideEnchant(
    val id: String,
    val name: String,
    val level: Int? = null,
    val ultimate: Boolean = false,
    val buy: String? = null,
)
