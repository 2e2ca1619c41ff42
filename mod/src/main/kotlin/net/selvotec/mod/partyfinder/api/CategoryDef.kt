package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/** A party category (Diana, Kuudra, ...) with its subcategories, options, roles, sizes and requirements. */
@Serializable
data class CategoryDef(
    val id: String,
    val label: String = id,
    val reqs: List<ReqDef> = emptyList(),
    val subcategories: List<SubcategoryDef> = emptyList(),
    val options: List<PartyOption> = emptyList(),
    val roles: List<RoleDef> = emptyList(),
    val minSize: Int = 2,
    val maxSize: Int = 5,
    val viewer: List<String> = emptyList(),
    val display: List<String> = emptyList(),
)
