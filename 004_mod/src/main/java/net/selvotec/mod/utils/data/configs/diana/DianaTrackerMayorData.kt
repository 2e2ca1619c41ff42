/*
 * Stores one mayor year's Diana item and mob tallies, along with an edit flag, a reset count and
 * the last tracking time, and can copy them through snapshot.
 */
package net.selvotec.mod.utils.data.configs.diana

import net.selvotec.mod.utils.game.Mayor

/**
 * When no year is given, each new instance reads Mayor.mayorElectedYear at the moment it is built.
 */
data class DianaTrackerMayorData(
    var year: Int = Mayor.mayorElectedYear,
    override var items: DianaItemsData = DianaItemsData(),
    override var mobs: DianaMobsData = DianaMobsData(),
    override var edited: Boolean = false,
    internal var resetCount: Int = 0,
    var lastTrackedAt: Long = 0L
) : DianaTracker {
    /** Kopiert die Erfassungsdaten; resetCount beginnt in der Kopie wieder bei 0. */
    fun snapshot(): DianaTrackerMayorData =
        DianaTrackerMayorData(
            year = year,
            items = items.copy(),
            mobs = mobs.copy(),
            edited = edited,
            lastTrackedAt = lastTrackedAt
        )
}
