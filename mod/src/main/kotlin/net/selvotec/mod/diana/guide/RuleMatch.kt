package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * One row of a pet rule: a condition, the pet it points to, and optionally a
 * held item and an exception.
 */
@Serializable
data class RuleMatch(
    val condition: String,
    val pet: String,
    val heldItem: String? = null,
    val except: String? = null,
)
