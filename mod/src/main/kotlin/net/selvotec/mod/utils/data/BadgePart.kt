/*
 * String keys for the parts of a badge, plus two groupings of them.
 */
package net.selvotec.mod.utils.data

object BadgePart {
    const val LOGO = "logo"
    const val STAT = "stat"
    const val NAME = "name"
    const val LEVEL = "level"
    const val TAG = "tag"
    const val RANK = "rank"

    val BRACKETS = setOf(LEVEL, TAG, RANK)

    /**
     * CHAINS holds the three BRACKETS parts plus NAME.
     */
    val CHAINS = setOf(LEVEL, RANK, TAG, NAME)
}
