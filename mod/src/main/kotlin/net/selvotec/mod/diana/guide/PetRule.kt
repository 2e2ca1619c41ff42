/*
 * Serializable rule tying a condition string to a pet and rarity; the other fields may be omitted.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

@Serializable
data class PetRule(
    val `when`: String,
    val unless: String? = null,
    val pet: String,
    val rarity: String,
    val why: String? = null,
    val icon: String? = null,
    val badge: String? = null,
    val match: RuleMatch? = null,
)
