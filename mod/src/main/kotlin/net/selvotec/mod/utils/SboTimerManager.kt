package net.selvotec.mod.utils

import kotlin.reflect.KMutableProperty1
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaItemsData
import net.selvotec.mod.utils.data.configs.diana.DianaTracker
import net.selvotec.mod.utils.time.TimeUtil

/** The play timers of the trackers; each keeps its time in a field of its tracker's items. */
object SboTimerManager {
    class SBOTimer(private val tracker: () -> DianaTracker, private val time: KMutableProperty1<DianaItemsData, Long>) {
        /** Running since this time, or null while paused. */
        private var since: Long? = null
        val running: Boolean get() = since != null

        val elapsedMillis: Long
            get() = time.get(tracker().items) + (since?.let { TimeUtil.currentTimeMillis() - it } ?: 0L)

        fun start() {
            if (since == null) since = TimeUtil.currentTimeMillis()
        }

        /** Adds the running time to the tracker and stops. */
        fun pause() {
            time.set(tracker().items, elapsedMillis)
            since = null
        }

        fun reset() {
            time.set(tracker().items, 0L)
            if (since != null) since = TimeUtil.currentTimeMillis()
        }

        fun getHourTime(): Double = elapsedMillis / 3_600_000.0
    }

    val timerMayor = SBOTimer({ DataManager.dianaTrackerMayorData }, DianaItemsData::TIME)
    val timerSession = SBOTimer({ DataManager.dianaTrackerSessionData }, DianaItemsData::TIME)
    val timerCoaSession = SBOTimer({ DataManager.dianaTrackerSessionData }, DianaItemsData::coaTime)
    val timerCoaMayor = SBOTimer({ DataManager.dianaTrackerMayorData }, DianaItemsData::coaTime)
    private val timers = listOf(timerMayor, timerSession, timerCoaSession, timerCoaMayor)
    private var paused = emptyList<SBOTimer>()

    /** Stops the running timers while the trackers they count into are replaced; a swap inside a swap keeps the outer one's. */
    fun beforeTrackerSwap() {
        val running = timers.filter { it.running }
        running.forEach { it.pause() }
        paused = paused + running
    }

    /** Runs the stopped timers on, now counting into the new trackers. */
    fun afterTrackerSwap() {
        paused.forEach { it.start() }
        paused = emptyList()
    }
}
