/*
 * Maps a stat id to a fixed icon and color pair held in a private, read-only map.
 */
package net.selvotec.mod.partyfinder.gui

object HypixelStats {
    const val ICONS = "sbo:ui/stats"
    private val STATS = mapOf(
        "tracking" to HypixelStat("tracking.svg", "light-purple"),
        "magicFind" to HypixelStat("magic-find.svg", "aqua"),
        "petLuck" to HypixelStat("pet-luck.svg", "light-purple"),
        "huntingFortune" to HypixelStat("hunting-fortune.svg", "light-purple")
    )

    /**
     * Returns null for any id outside the four keys, so ofStat("strength") gives null.
     */
    fun ofStat(statId: String): HypixelStat? = STATS[statId]
}
