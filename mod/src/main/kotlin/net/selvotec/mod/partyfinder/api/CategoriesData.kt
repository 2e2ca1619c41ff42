package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/** The catalogue of the party finder: its categories and the stats they name. */
@Serializable
data class CategoriesData(
    val version: String? = null,
    val categories: List<CategoryDef> = emptyList(),
    val stats: List<StatDef> = emptyList(),
)
