/*
 * Keeps the logged-in player's achievement stats in memory, loading them from the SBO API and
 * offering a chat command that forces a reload. The command calls reloadStats, which waits for
 * PlayerStatsCache to answer, then triggers load() and prints either the wait text from reloadWait
 * or the new level. load() and fetch share the refreshing flag, so load() skips while a fetch is
 * pending. fetch clears that flag on both the success and error paths, and on success it replaces
 * stats before running the callback.
 */
package net.selvotec.mod.partyfinder

import java.util.concurrent.TimeUnit

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.PlayerStats
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.AchievementStats
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.http.SboApi
import net.selvotec.mod.utils.time.TimeUtil

object PartyPlayer {
    var stats = AchievementStats()

    private var lastCacheBypass = 0L
    /**
     * 20 seconds in nanoseconds, measured against System.nanoTime so wall-clock changes don't
     * shorten or stretch the cooldown.
     */
    private val CACHE_BYPASS_COOLDOWN = TimeUnit.SECONDS.toNanos(20)

    // True while a fetch is in flight; load() does nothing while set
    private var refreshing = false

    // True only when the stats carry a name and belong to a different player than the one logged in
    internal fun nameOutdated(info: AchievementStats?): Boolean {
        // A missing or empty name on either side returns false, so unknown data never counts as
        // outdated; "Steve" against "steve" is also false.
        val returned = info?.name?.takeIf { it.isNotEmpty() } ?: return false
        val current = Player.name?.takeIf { it.isNotEmpty() } ?: return false
        return !current.equals(returned, ignoreCase = true)
    }

    // Seconds left before bypassCache is allowed again
    internal fun cacheBypassReadyIn(): Long {
        val remaining = lastCacheBypass + CACHE_BYPASS_COOLDOWN - System.nanoTime()
        // Negative remainders are clamped to 0 and the conversion truncates, so 12.7 s left
        // reports 12.
        return TimeUnit.NANOSECONDS.toSeconds(remaining.coerceAtLeast(0))
    }

    fun init() {
        // onError gets failures from the cache lookup, and onDone gets the cache's PlayerStats
        // rather than the in-memory AchievementStats.
        Register.command("sboreloadstats") {
            reloadStats(
                onError = { e -> Chat.chat("§6[SBO] §cCould not reload your stats: ${ProblemText.error(e)}") },
                onDone = {
                    val wait = reloadWait(it)
                    if (wait != null) {
                        Chat.chat("§6[SBO] §e$wait")
                    } else {
                        Chat.chat("§6[SBO] §aPlayer stats reloaded: ${it.name} (SB Level: ${it.general?.sbLevel ?: 0})")
                    }
                },
            )
        }
    }

    fun load() {
        if (refreshing) return
        // Passes readCache true, so this path never stamps lastCacheBypass.
        fetch(true, {
            SBOKotlin.logger.warn("[SBO] Player stats not loaded: ${it.message}")
        }) {
            SBOKotlin.logger.info("[SBO] Player stats loaded: ${it.name} (SB Level: ${it.sbLvl})")
        }
    }

    fun reloadStats(onError: (PfError) -> Unit, onDone: (PlayerStats) -> Unit) {
        PlayerStatsCache.own(true, onError = onError) { stats ->
            load()
            onDone(stats)
        }
    }

    // Why a forced reload can't run right away yet, or null. The API refreshes from Hypixel at most every 5 min
    fun reloadWait(stats: PlayerStats): String? {
        // Integer division floors, so data that is 90 s old gives ageMin 1.
        val ageMin = (TimeUtil.currentTimeMillis() - stats.dataAt) / 60_000
        // Data less than a minute old, or no remaining refresh wait, means a reload may run now.
        if (ageMin < 1 || stats.refreshIn <= 0) return null
        // refreshIn 125 becomes "2m 5s" and refreshIn 45 becomes "45s".
        val wait = if (stats.refreshIn >= 60) "${stats.refreshIn / 60}m ${stats.refreshIn % 60}s" else "${stats.refreshIn}s"
        return "Your stats are from $ageMin min ago. SBO loads them from Hypixel at most every 5 minutes, try again in $wait."
    }

    private fun fetch(
        readCache: Boolean,
        onError: ((Exception) -> Unit)? = null,
        callback: (AchievementStats) -> Unit,
    ) {
        // Resets refreshing so later load() calls are not blocked. Without an onError it hands the
        // previously stored stats to callback instead.
        val fail = { e: Exception ->
            refreshing = false
            SBOKotlin.logger.error("Failed to fetch party player stats: $e")
            onError?.invoke(e) ?: callback(stats)
        }
        val name = Player.name?.takeIf { it.isNotBlank() }
        if (name == null) {
            fail(Exception("No player name available"))
            return
        }

        // Only a cache-bypassing request starts the cooldown read by cacheBypassReadyIn.
        if (!readCache) lastCacheBypass = System.nanoTime()
        refreshing = true
        val request = SboApi.achievementStats(name, readCache)
        request.toJson<AchievementStats>(true) { data ->
            refreshing = false
            // Stored before callback runs, so the callback and later readers of stats see the same
            // data.
            stats = data
            callback(data)
        }
        request.error { e ->
            fail(e)
        }
    }
}
