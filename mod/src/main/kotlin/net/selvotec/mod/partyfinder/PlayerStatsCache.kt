package net.selvotec.mod.partyfinder

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import net.selvotec.mod.partyfinder.api.OwnStatsBody
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.PlayerStats
import net.selvotec.mod.partyfinder.api.ViewerStatsBody
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.SboKey

/**
 * Caches player stats keyed by both UUID and name, so the same player is one entry however
 * they're asked for. Failed lookups are paused with a growing backoff before they are requested
 * again.
 *
 * An entry remembers whether it was loaded with the items map; requests that need the detail
 * load again when the cached entry lacks it.
 */
object PlayerStatsCache {
    private val MAX_AGE_NANOS = TimeUnit.MINUTES.toNanos(10)
    private val FIRST_PAUSE_NANOS = TimeUnit.SECONDS.toNanos(30)
    private val MAX_PAUSE_NANOS = TimeUnit.MINUTES.toNanos(5)

    private class Entry(val stats: PlayerStats, val atNanos: Long, val withItems: Boolean)
    private class Failure(val error: PfError, val atNanos: Long, val count: Int) {
        // Backoff doubles per consecutive failure: 30 s, 60 s, 120 s, 240 s, then capped at 5 min.
        // Capping the shift at 4 keeps it from overflowing on long failure runs.
        val pauseNanos: Long get() = minOf(FIRST_PAUSE_NANOS shl (count - 1).coerceAtMost(4), MAX_PAUSE_NANOS)
    }

    private val players = ConcurrentHashMap<String, Entry>()
    private val failures = ConcurrentHashMap<String, Failure>()
    private val waiting = HashMap<String, MutableList<Pair<(PfError) -> Unit, (PlayerStats) -> Unit>>>()

    /**
     * Dashed and undashed UUIDs, and names in any case or with stray spaces, map to one key.
     */
    private fun key(nameOrUuid: String) = nameOrUuid.trim().lowercase().replace("-", "")

    private fun entry(nameOrUuid: String): Entry? {
        val e = players[key(nameOrUuid)] ?: return null
        // Stale entries are ignored here but only removed by the sweep in store.
        return e.takeIf { System.nanoTime() - it.atNanos < MAX_AGE_NANOS }
    }

    /** A fresh cached entry, if any. With [items], only an entry loaded with the detail map counts. */
    fun cached(nameOrUuid: String, items: Boolean = false): PlayerStats? =
        entry(nameOrUuid)?.takeIf { !items || it.withItems }?.stats

    /** When the cached entry was fetched. */
    fun loadedAtNanos(nameOrUuid: String): Long? = entry(nameOrUuid)?.atNanos

    /** Drops the cached entry under both its uuid and name. */
    fun forget(nameOrUuid: String) {
        // The entry is stored under both uuid and name, so all three keys are dropped to leave no
        // alias behind.
        val removed = players.remove(key(nameOrUuid)) ?: return
        players.remove(key(removed.stats.uuid))
        players.remove(key(removed.stats.name))
    }

    private fun paused(key: String): PfError? =
        failures[key]?.takeIf { System.nanoTime() - it.atNanos < it.pauseNanos }?.error

    /**
     * The player's own stats, always loaded with the items map. [refresh] forces a new fetch,
     * [fromCache] may serve a fresh locally cached entry.
     */
    fun own(
        refresh: Boolean = false,
        fromCache: Boolean = true,
        onError: (PfError) -> Unit,
        onDone: (PlayerStats) -> Unit
    ) {
        val uuid = OwnStats.uuid()
        if (uuid.isEmpty()) {
            onError(PfError("INVALID_REQUEST", "Not in a world"))
            return
        }
        val name = Player.name ?: Player.accountName()
        // With an SBO key the account is identified by uuid, by name otherwise.
        val byKey = SboKey.get().isNotBlank()
        val body = OwnStatsBody(
            uuid = if (byKey) uuid else null,
            name = if (!byKey) name else null,
            items = true,
            force = if (refresh) true else null,
            classAware = true
        )
        // Cache key matches how the account is identified: uuid with a key, name without.
        load(if (byKey) uuid else name, refresh, fromCache, true, onError, onDone) { done, fail ->
            PartyFinderApi.ownStats(body, fail, done)
        }
    }

    /** Viewer stats for one player by name. [items] loads the detail map too. */
    fun player(
        name: String,
        refresh: Boolean = false,
        fromCache: Boolean = true,
        items: Boolean = false,
        onError: (PfError) -> Unit,
        onDone: (PlayerStats) -> Unit
    ) {
        load(name, refresh, fromCache, items, onError, onDone) { done, fail ->
            val body = ViewerStatsBody(
                names = listOf(name),
                force = if (refresh) true else null,
                items = if (items) true else null
            )
            // A reply with neither a player nor a failed item still reaches the caller as an
            // error.
            PartyFinderApi.viewerStats(body, fail) { data ->
                data.players.firstOrNull()?.let(done)
                    ?: fail(data.failed.firstOrNull()?.error ?: PfError("NO_PROFILE", "No stats found"))
            }
        }
    }

    /**
     * Stats for a listing's party by uuid, in party order. Only members that are neither cached
     * nor paused after a failure are fetched.
     */
    fun players(uuids: List<String>, onError: (PfError) -> Unit, onDone: (List<PlayerStats>) -> Unit) {
        val keys = uuids.asSequence().map(::key).distinct().toList()
        // Paused members are not refetched and are absent from the result, as are any the response
        // did not return.
        val missing = keys.filter { cached(it) == null && paused(it) == null }
        if (missing.isEmpty()) {
            onDone(keys.mapNotNull(::cached))
            return
        }

        // A whole-request failure starts or extends the backoff for every member asked for.
        PartyFinderApi.viewerStats(ViewerStatsBody(missing), { error ->
            missing.forEach { failed(it, error) }
            onError(error)
        }) { data ->
            data.players.forEach { store(it, withItems = false) }
            data.failed.forEach { item -> failed(key(item.uuid), item.error) }
            onDone(keys.mapNotNull(::cached))
        }
    }

    private fun load(
        nameOrUuid: String,
        refresh: Boolean,
        fromCache: Boolean,
        items: Boolean,
        onError: (PfError) -> Unit,
        onDone: (PlayerStats) -> Unit,
        request: ((PlayerStats) -> Unit, (PfError) -> Unit) -> Unit
    ) {
        val key = key(nameOrUuid)
        // Refresh bypasses both the cache and any failure pause.
        if (!refresh) {
            if (fromCache) cached(key, items)?.let {
                onDone(it)
                return
            }
            paused(key)?.let {
                onError(it)
                return
            }
        }
        // Concurrent requests for the same key share one fetch.
        val waitKey = if (items) "$key:items" else key
        synchronized(waiting) {
            waiting[waitKey]?.let {
                it.add(onError to onDone)
                // Returns from load: this caller gets the in-flight result, whatever its own
                // refresh flag was.
                return
            }
            waiting[waitKey] = mutableListOf(onError to onDone)
        }
        request({ stats ->
            store(stats, withItems = items)
            loadFinish(waitKey) { (_, done) -> done(stats) }
        }) { error ->
            if (!refresh) failed(key, error)
            loadFinish(waitKey) { (fail, _) -> fail(error) }
        }
    }

    private fun store(stats: PlayerStats, withItems: Boolean) {
        val entry = Entry(stats, System.nanoTime(), withItems)
        // Expired entries are swept on every store.
        players.values.removeIf { entry.atNanos - it.atNanos >= MAX_AGE_NANOS }
        // Success under either key clears the failure pause for both.
        listOf(key(stats.uuid), key(stats.name)).forEach {
            players[it] = entry
            failures.remove(it)
        }
    }

    private fun failed(key: String, error: PfError) {
        val now = System.nanoTime()
        // The count keeps growing across expired pauses and resets only when stats are stored.
        val previous = failures[key]
        failures[key] = Failure(
            error,
            now,
            count = previous?.count?.plus(1) ?: 1
        )
    }

    private fun loadFinish(waitKey: String, each: (Pair<(PfError) -> Unit, (PlayerStats) -> Unit>) -> Unit) {
        // Waiters are taken under the lock but called outside it, so callbacks may start new
        // loads.
        val callers = synchronized(waiting) { waiting.remove(waitKey) }.orEmpty()
        callers.forEach(each)
    }
}
