/*
 * Posts this mayor year's Diana burrows and playtime, summed over profiles, to the party finder
 * API on two timers. init schedules a startup report that unregisters itself after one run, plus a
 * repeating one, and both call report. report checks its preconditions, builds a BphReport from
 * per-profile event data and the foreign-mod list, and posts it only if it differs from lastSent.
 * Only a successful post updates lastSent, so a failed report is built and sent again on the next
 * run. The outdated-version warning is printed at most once.
 */
package net.selvotec.mod.partyfinder

import kotlin.random.Random

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.BphProfileReport
import net.selvotec.mod.partyfinder.api.BphReport
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.partyfinder.api.StatsReportBody
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.SboKey
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.ProfileData
import net.selvotec.mod.utils.data.SboFolder
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.Mayor

// Reports burrows and playtime of the current mayor summon to the party finder API
object StatReporter {
    // 15 minutes, 20 tps
    private const val INTERVAL_TICKS = 15 * 60 * 20
    /**
     * 30 seconds at 20 tps, i.e. 600 ticks.
     */
    private const val STARTUP_DELAY_TICKS = 30 * 20

    // Random extra delay added to both timers
    private const val MAX_JITTER_TICKS = 60 * 20

    // Last payload that reached the API, skip the request if unchanged
    @Volatile
    private var lastSent: BphReport? = null

    /**
     * Set on the first MOD_OUTDATED error and never cleared.
     */
    @Volatile
    private var outdatedShown = false

    internal fun init() {
        // nextInt(1200) yields 0 to 1199, so the first report comes after 600 to 1799 ticks.
        Register.onTick(STARTUP_DELAY_TICKS + Random.nextInt(MAX_JITTER_TICKS)) { unregister ->
            unregister()
            report()
        }
        // Repeats every 18000 plus 0 to 1199 ticks, with the jitter drawn once at registration.
        Register.onTick(INTERVAL_TICKS + Random.nextInt(MAX_JITTER_TICKS)) {
            report()
        }
    }

    internal fun report() {
        // Only reports with an SBO key, outside alpha, and on the account that owns the saved data
        if (!SboKey.get().startsWith("sbo")) return
        // A mayorElectedYear of 0 stops the report before any data is read.
        if (Mayor.mayorElectedYear == 0 || HypixelModApi.isAlpha || DataManager.alphaActive || !SboFolder.sameAccount()) return
        val summon = Mayor.mayorElectedYear
        val profiles = ProfileData.eventProfiles(
            summon, ProfileData.current, DataManager.trackerTree(DataManager.dianaTrackerMayorData), SboTimerManager.timerMayor.elapsedMillis,
        )
        // Also returns for an empty profile list, since all() is true on empty input.
        if (profiles.all { it.burrows <= 0L && it.playtimeMs <= 0L }) return

        // Any foreign mod sets modified and is listed in mods.
        val unofficial = BphGuard.foreignMods()
        val report = BphReport(
            burrows = profiles.sumOf { it.burrows },
            playtimeMs = profiles.sumOf { it.playtimeMs },
            mayorYear = summon,
            resetCount = profiles.sumOf { it.resetCount },
            modified = unofficial.isNotEmpty(),
            edited = profiles.any { it.edited },
            mods = unofficial,
            profiles = profiles.map { BphProfileReport(it.id, DataManager.profileName(it.id), it.burrows, it.playtimeMs, it.resetCount, it.edited) },
        )
        // Compared with equals against the last accepted payload, so unchanged totals send no
        // request.
        if (report == lastSent) return
        // MOD_OUTDATED triggers the one-time chat notice, and other errors are only logged.
        PartyFinderApi.reportStats(StatsReportBody(report), { e ->
            if (e.code == "MOD_OUTDATED") showOutdated()
            else SBOKotlin.logger.warn("[SBO] Burrows per hour not reported: ${e.code} ${e.message}")
        }) {
            lastSent = report
        }
    }

    private fun showOutdated() {
        if (outdatedShown) return
        outdatedShown = true
        Chat.chat("§6[SBO] §eYour burrows per hour no longer count for requirements with this SBO version. Please update SBO.")
    }
}
