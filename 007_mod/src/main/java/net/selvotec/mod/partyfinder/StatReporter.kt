package net.selvotec.mod.partyfinder

import kotlin.random.Random
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.BphReport
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.partyfinder.api.StatsReportBody
import net.selvotec.mod.utils.SboKey
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.Mayor

/**
 * Reports the local burrows per hour of the current Mayor year. The first report goes out
 * shortly after startup, later ones on a fixed interval with up to a minute of jitter.
 */
object StatReporter {
    /** 15 minutes at 20 ticks per second. */
    private const val INTERVAL_TICKS = 18_000
    /**
     * 30 s; jitter adds under one more minute.
     */
    private const val STARTUP_DELAY_TICKS = 600
    private const val MAX_JITTER_TICKS = 1_200
    @Volatile private var lastSent: BphReport? = null
    @Volatile private var outdatedShown = false

    internal fun init() {
        Register.onTick(STARTUP_DELAY_TICKS + Random.nextInt(MAX_JITTER_TICKS)) {
            it()
            report()
        }
        // Jitter is drawn once, so the interval stays fixed for the session.
        Register.onTick(INTERVAL_TICKS + Random.nextInt(MAX_JITTER_TICKS)) { report() }
    }

    /** Sends the current local burrows/hour only when it changed since the last accepted report. */
    internal fun report() {
        // Reports only with a key starting with "sbo", a known Mayor year and alpha mode off.
        if (
            !SboKey.get().startsWith("sbo") || Mayor.mayorElectedYear == 0 ||
            DataManager.alphaActive
        ) return
        val tracker = DataManager.dianaTrackerMayorData
        // A tracker left over from another Mayor year is not reported.
        if (tracker.year != Mayor.mayorElectedYear) return
        val playtimeMs = SboTimerManager.timerMayor.elapsedMillis
        // Nothing tracked yet for this Mayor.
        if (tracker.items.TOTAL_BURROWS <= 0 && playtimeMs <= 0L) return
        val foreignMods = BphGuard.foreignMods()
        val report = BphReport(
            tracker.items.TOTAL_BURROWS, playtimeMs, tracker.year,
            tracker.resetCount, foreignMods.isNotEmpty(), tracker.edited, foreignMods
        )
        // lastSent is set only on success, so a rejected or failed report is retried on the next
        // interval.
        if (report == lastSent) return
        PartyFinderApi.reportStats(
            StatsReportBody(report),
            { error ->
                if (error.code == "MOD_OUTDATED") showOutdated()
                else SBOKotlin.logger.warn("[SBO] Burrows per hour not reported: ${error.code} ${error.message}")
            },
            { lastSent = report }
        )
    }

    /** Tells the player once per session that this version's reports no longer count. */
    private fun showOutdated() {
        // Shown once per session even if every later report is rejected as outdated.
        if (outdatedShown) return
        outdatedShown = true
        Chat.chat("§6[SBO] §eYour burrows per hour no longer count for requirements with this SBO version. Please update SBO.")
    }
}
