package net.selvotec.mod.diana.tracker

import kotlin.time.Duration.Companion.seconds
import net.selvotec.mod.overlays.DianaLoot
import net.selvotec.mod.overlays.DianaMobs
import net.selvotec.mod.utils.collection.TimeLimitedSet
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.time.TimeUtil

/** Counts drops and mobs into the event (mayor), total and session trackers. */
object Tracker {
    enum class BurrowType { MOB }

    /** An item tracked with the cooldown is not counted again for this long (the server may tell a drop twice). */
    private val cooldown = TimeLimitedSet<String>(2.seconds)

    var lastSpawnedMob: String? = null
        private set
    var lastBurrow: BurrowType? = null
        private set

    fun isItemOnCooldown(itemId: String): Boolean = itemId in cooldown

    fun trackItem(item: String, amount: Int, enforceCooldown: Boolean) {
        if (enforceCooldown) cooldown.add(item.removeSuffix("_LS"))
        add(item, amount)
    }

    fun trackMob(mob: String) {
        lastSpawnedMob = mob
        lastBurrow = BurrowType.MOB
        add(toItemId(mob), 1)
        add("TOTAL_MOBS", 1)
        RareMobs.countMob(1)
    }

    /** A dug burrow counts into the trackers' burrows. */
    fun trackBurrow() = add("TOTAL_BURROWS", 1)

    private fun add(id: String, amount: Int) {
        for (tracker in listOf(DataManager.dianaTrackerMayorData, DataManager.dianaTrackerTotalData, DataManager.dianaTrackerSessionData)) {
            Counters.add(tracker, id, amount)
        }
        DataManager.dianaTrackerMayorData.lastTrackedAt = TimeUtil.currentTimeMillis()
        SboTimerManager.onTracked()
        // The trackers show the new count now, not only at their next playtime redraw (none while the timer is paused).
        DianaLoot.updateLines()
        DianaMobs.updateLines()
    }
}
