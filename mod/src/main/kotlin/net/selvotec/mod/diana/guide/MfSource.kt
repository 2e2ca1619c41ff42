/*
 * Holds one serializable record for a source of an mf value, where name, group, mf and value are
 * required and every other field defaults to null or false.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, decoding may omit any defaulted field but throws if name, group, mf
 * or value is missing.
 */
@Serializable
data class MfSource(
    val name: String,
    val group: String,
    val mf: String,
    val value: Double,
    val full: Double? = null,
    val stats: String? = null,
    val exact: Boolean = false,
    val slot: String? = null,
    val enchant: String? = null,
    val level: Int? = null,
    val task: String? = null,
    val scope: String? = null,
    val item: String? = null,
    val price: String? = null,
    val fixedPrice: Long? = null,
    val priceNote: String? = null,
    val obtain: String? = null,
    val from: String? = null,
    val buy: String? = null,
    val attribute: String? = null,
    val api: String? = null,
    val profileFirst: Boolean = false,
    val skill: String? = null,
    val pet: String? = null,
    val petTier: String? = null,
    val petHeld: String? = null,
    val skillLevel: Int? = null,
    val maxLevel: Int? = null,
    val grind: Boolean = false,
    val sometimes: Boolean = false
)
