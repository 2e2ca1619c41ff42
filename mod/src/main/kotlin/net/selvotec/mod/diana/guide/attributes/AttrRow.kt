/*
 * One attribute row within a group, deriving whether the attribute is maxed and its total coin
 * cost.
 */
package net.selvotec.mod.diana.guide.attributes

import net.selvotec.mod.diana.guide.GuideAttribute

data class AttrRow(
    val group: String,
    val attr: GuideAttribute,
    val level: Int?,
    val from: String?,
    val next: Int?,
    val shards: Int?,
    val price: Long?,
    val stock: Int = 0,
) {
    val maxed: Boolean get() = level == ATTRIBUTE_MAX_LEVEL
    /**
     * Widens shards to Long before multiplying, so 3 shards at price 1000 gives 3000; null when
     * either is absent.
     */
    val coins: Long? get() = if (shards != null && price != null) shards.toLong() * price else null
}
