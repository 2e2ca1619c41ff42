/*
 * Pairs a party finder category with an optional subcategory and derives what a listing needs from
 * both. Subcategory values win for size and openness, and requirements are added from both.
 */
package net.selvotec.mod.partyfinder

import net.selvotec.mod.partyfinder.api.CategoryDef
import net.selvotec.mod.partyfinder.api.PartyOption
import net.selvotec.mod.partyfinder.api.ReqDef
import net.selvotec.mod.partyfinder.api.SubcategoryDef

/** A category with one of its subcategories (none: [unknown] "all" of a category, or a category without any). */
class PartyTarget(val category: CategoryDef, val sub: SubcategoryDef?, val unknown: Boolean = false) {
    val partyType: String get() = category.id
    val subType: String get() = sub?.id ?: ""
    /**
     * With no subcategory the key is the category id alone, otherwise "category/sub".
     */
    val key: String get() = if (subType.isEmpty()) partyType else "$partyType/$subType"
    val label: String get() = sub?.let { "${category.label} - ${it.label}" } ?: category.label
    val options: List<PartyOption> get() = category.options
    val reqs: List<ReqDef> get() = category.reqs + sub?.reqs.orEmpty()
    /**
     * A target without a subcategory counts as open.
     */
    val open: Boolean get() = sub?.open ?: true
    val maxSize: Int get() = sub?.maxSize ?: category.maxSize

    /**
     * The lower bound is capped at maxSize so the range is never inverted; with min 6 and max 4
     * every size becomes 4, and with min 2 and max 5, 8 becomes 5.
     */
    fun clampSize(n: Int): Int = n.coerceIn(category.minSize.coerceAtMost(maxSize), maxSize)

    /**
     * Returns null when the category has no role with that id.
     */
    fun roleLabel(id: String): String? = category.roles.firstOrNull { it.id == id }?.label
}
