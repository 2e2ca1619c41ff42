package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * Definition of a single stat: its id, display label, info text, accuracy,
 * kind and optional value bounds and labels.
 */
@Serializable
data class StatDef(
    val id: String,
    val label: String = id,
    val info: String = "",
    val accuracy: String = "exact",
    val kind: String = "number",
    val unverifiedUpTo: Double? = null,
    val max: Int? = null,
    val valueLabels: List<String> = emptyList(),
    val apis: List<String> = emptyList(),
)
