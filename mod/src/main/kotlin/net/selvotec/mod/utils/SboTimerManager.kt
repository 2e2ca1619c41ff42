package net.selvotec.mod.utils

import kotlin.reflect.KMutableProperty1
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaItemsData
import net.selvotec.mod.utils.data.configs.diana.DianaTracker
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.time.TimeUtil

/** The play timers of the trackers; each keeps its time in a field of its tracker's items. */
object SboTimerManager {
    class SBOTimer(private val tracker: () -> DianaTracker, private val time: KMutableProperty1<DianaItemsData, Long>) {
        /** Running since this time, or null while paused. */
        private var since: Long? = null
        /** When its tracker last counted something; the timer pauses after the AFK timeout without. */
        private var activeAt = 0L
        val running: Boolean get() = since != null

        val elapsedMillis: Long
            get() = time.get(tracker().items) + (since?.let { TimeUtil.currentTimeMillis() - it } ?: 0L)

        fun start() {
            activeAt = TimeUtil.currentTimeMillis()
            resume()
        }

        /** Runs on from now, keeping the time its tracker last counted something. */
        fun resume() {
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

        /** Writes the running time into the tracker, or pauses once nothing was counted for [afkMillis]. */
        fun update(afkMillis: Long) {
            val start = since ?: return
            val now = TimeUtil.currentTimeMillis()
            if (now - activeAt > afkMillis) return pause()
            time.set(tracker().items, time.get(tracker().items) + now - start)
            since = now
        }

        fun getHourTime(): Double = elapsedMillis / 3_600_000.0
    }

    val timerMayor = SBOTimer({ DataManager.dianaTrackerMayorData }, DianaItemsData::TIME)
    val timerSession = SBOTimer({ DataManager.dianaTrackerSessionData }, DianaItemsData::TIME)
    val timerCoaSession = SBOTimer({ DataManager.dianaTrackerSessionData }, DianaItemsData::coaTime)
    val timerCoaMayor = SBOTimer({ DataManager.dianaTrackerMayorData }, DianaItemsData::coaTime)
    /** The total tracker's play time, which the rare mobs' time since is measured in. */
    val timerTotal = SBOTimer({ DataManager.dianaTrackerTotalData }, DianaItemsData::TIME)
    private val timers = listOf(timerMayor, timerSession, timerTotal, timerCoaSession, timerCoaMayor)
    private var paused = emptyList<SBOTimer>()

    fun init() {
        Register.onTick(20) { timers.forEach { it.update(Trackers.afkTimeout * 1000L) } }
    }

    /** The Diana trackers counted something: their timers run. */
    fun onTracked() = listOf(timerMayor, timerSession, timerTotal).forEach { it.start() }

    /** The primary Crown of Avarice gained coins: its timers run. */
    fun onCoaGained() = listOf(timerCoaSession, timerCoaMayor).forEach { it.start() }

    /** Stops the running timers while the trackers they count into are replaced; a swap inside a swap keeps the outer one's. */
    fun beforeTrackerSwap() {
        val running = timers.filter { it.running }
        running.forEach { it.pause() }
        paused = paused + running
    }

    /** Runs the stopped timers on, now counting into the new trackers. */
    fun afterTrackerSwap() {
        paused.forEach { it.resume() }
        paused = emptyList()
    }
}
