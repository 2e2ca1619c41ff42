package net.selvotec.mod.utils.data.configs.diana

import net.selvotec.mod.utils.game.Mayor

/**
 * The default year is read from Mayor.mayorElectedYear when each instance is built.
 */
data class DianaTrackerMayorData(
    var year: Int = Mayor.mayorElectedYear,
    override var items: DianaItemsData = DianaItemsData(),
    override var mobs: DianaMobsData = DianaMobsData(),
    override var edited: Boolean = false,
    internal var resetCount: Int = 0,
    var lastTrackedAt: Long = 0
) : DianaTracker {
    // Copies items and mobs; the snapshot starts with a reset count of 0
    fun snapshot(): DianaTrackerMayorData {
        // copy() alone is shallow, so the snapshot would share items and mobs with this tracker.
        return this.copy(items = items.copy(), mobs = mobs.copy(), resetCount = 0)
    }
}
