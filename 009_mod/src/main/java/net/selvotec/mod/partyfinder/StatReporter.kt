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
 * Reports the local player's burrows-per-hour to the party finder backend.
 * Fires once shortly after init and then on an interval. Skips when not on the
 * SBO key, no mayor is elected, alpha is active, or the player has no progress;
 * dedupes against the last submitted snapshot before posting. A MOD_OUTDATED
 * error surfaces a "please update SBO" chat notice once per session.
 */
object StatReporter {
    // Ticks before the first report.
    private const val STARTUP_DELAY_TICKS = 600
    // Interval between reports ≈ 15 minutes.
    private const val INTERVAL_TICKS = 18000
    // Max random delay added to each schedule so clients don't all report at the
    // same instant. ≈ 60 seconds of jitter.
    private const val MAX_JITTER_TICKS = 1200

    /** Last snapshot successfully submitted (skip if unchanged). */
    @Volatile
    private var lastSent: BphReport? = null

    /** Whether the "update SBO" notice has already been shown this session. */
    @Volatile
    private var outdatedShown = false

    /**
     * Each call registers another pair of handlers. Jitter is drawn once per registration: startup
     * fires after 600–1799 ticks, and the repeat interval stays fixed for the session somewhere in
     * 18000–19199.
     */
    internal fun init() {
        // One-shot startup report: the handler unregisters itself before reporting.
        Register.onTick(STARTUP_DELAY_TICKS + Random.nextInt(MAX_JITTER_TICKS)) { unregister ->
            unregister()
            // Unregistering first means the startup handler is gone even if report() throws.
            report()
        }
        // Repeating report on the interval.
        Register.onTick(INTERVAL_TICKS + Random.nextInt(MAX_JITTER_TICKS)) { report() }
    }

    internal fun report() {
        // Only report on the SBO key.
        if (!SboKey.get().startsWith("sbo")) return
        // No mayor elected means no meaningful burrow count yet.
        if (Mayor.mayorElectedYear == 0) return
        // Don't report while alpha is active.
        if (DataManager.alphaActive) return

        val data = DataManager.dianaTrackerMayorData
        // Skip tracker data that doesn't belong to the currently elected mayor's year.
        if (data.year != Mayor.mayorElectedYear) return
        // Burrows = TOTAL_BURROWS and time = mayor playtime.
        val total = data.items.TOTAL_BURROWS
        val timeMs = SboTimerManager.timerMayor.elapsedMillis
        // Skips only when both values are non-positive, so a report still goes out if either
        // burrows or playtime is positive.
        if (total <= 0 && timeMs <= 0) return

        // The same list drives both the flag and the list field.
        val mods = BphGuard.foreignMods()
        val report = BphReport(
            total,
            timeMs,
            data.year,
            data.resetCount,
            mods.isNotEmpty(),
            data.edited,
            mods,
        )
        if (report == lastSent) return // nothing changed since the last submission

        PartyFinderApi.reportStats(
            StatsReportBody(report),
            { err ->
                if (err.code == "MOD_OUTDATED") showOutdated()
                else SBOKotlin.logger.warn("[SBO] Burrows per hour not reported: ${err.code} ${err.message}")
            },
        ) {
            // Set only on success, so a failed post keeps the older snapshot and the same report
            // is retried next interval.
            lastSent = report
        }
    }

    private fun showOutdated() {
        // Never reset, so the notice appears at most once per process.
        if (outdatedShown) return
        outdatedShown = true
        Chat.chat(
            "§6[SBO] §eYour burrows per hour no longer count for requirements with this SBO version. Please update SBO.",
        )
    }
}
