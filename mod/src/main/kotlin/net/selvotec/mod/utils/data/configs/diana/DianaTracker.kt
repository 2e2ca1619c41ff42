package net.selvotec.mod.utils.data.configs.diana

/** What every Diana tracker counts: loot, mobs, and whether its file was changed by hand. */
interface DianaTracker {
    var items: DianaItemsData
    var mobs: DianaMobsData
    var edited: Boolean
}

/** Everything ever tracked (dianaTrackerTotal.json). */
data class DianaTrackerTotalData(
    override var items: DianaItemsData = DianaItemsData(),
    override var mobs: DianaMobsData = DianaMobsData(),
    override var edited: Boolean = false,
) : DianaTracker

/** This session's tracking (dianaTrackerSession.json). */
data class DianaTrackerSessionData(
    override var items: DianaItemsData = DianaItemsData(),
    override var mobs: DianaMobsData = DianaMobsData(),
    override var edited: Boolean = false,
) : DianaTracker
