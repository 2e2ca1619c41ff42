package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/** A titled bundle of [PetRule]s with an optional hint. */
@Serializable
data class PetRuleGroup(val title: String, val hint: String? = null, val rules: List<PetRule>)
