package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A requirement a member does not meet: the stat, what is needed and what they have (null: unknown). */
@Serializable
data class Problem(
    val name: String,
    val stat: String,
    val need: JsonElement,
    val have: JsonElement? = null,
)
