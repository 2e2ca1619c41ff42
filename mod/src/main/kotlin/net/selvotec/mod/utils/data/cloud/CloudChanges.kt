package net.selvotec.mod.utils.data.cloud

import com.google.gson.Gson
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.LocalStore
import net.selvotec.mod.utils.time.TimeUtil

object CloudChanges {
    private const val MAX_TIMES = 250
    private val store = LocalStore("cloud-changes.json")
    private val gson = Gson()

    /**
     * Entry fingerprints and tracker sums from the last snapshot, plus the last
     * change time per item id and per reset key.
     */
    private class Saved(
        val hashes: Map<String, Int> = emptyMap(),
        val times: Map<String, Long> = emptyMap(),
        val sums: Map<String, Double> = emptyMap()
    )

    private fun load(uuid: String): Saved = try {
        store.get(uuid)?.let { gson.fromJson(it, Saved::class.java) }
    } catch (_: Throwable) {
        null
    } ?: Saved()

    private fun write(uuid: String, saved: Saved) {
        try {
            store.set(uuid, gson.toJson(saved))
        } catch (th: Throwable) {
            SBOKotlin.logger.warn("[CloudSync] could not remember the change times: ${th.message}")
        }
    }

    fun times(uuid: String): Map<String, Long> = load(uuid).times

    /**
     * Update the times from what currently lives in the profile files: any known item id
     * whose fingerprint changed against the last snapshot was updated just now, and any
     * tracker whose sum dropped was reset - that reset's key is stamped with [now].
     */
    fun track(uuid: String, files: Map<String, String>, now: Long = TimeUtil.currentTimeMillis()) {
        val saved = load(uuid)
        val hashes = CloudDiff.fingerprints(files)
        val sums = CloudDiff.trackerSums(files)
        // If neither the fingerprints nor the sums moved, nothing is written and the stored times
        // stay as they are.
        if (hashes == saved.hashes && sums == saved.sums) return

        val times = saved.times.toMutableMap()
        // The first snapshot is the baseline, not an edit.
        if (saved.hashes.isNotEmpty()) {
            // Only ids already in the last snapshot can be stamped. An id seen for the first time
            // gets no time.
            hashes.forEach { (id, hash) -> if (saved.hashes[id] != null && saved.hashes[id] != hash) times[id] = now }
            // A tracker missing from the last snapshot is skipped, and a sum that stays equal or
            // rises is not a reset. For example, 120.0 falling to 80.0 stamps that file's reset
            // key.
            sums.forEach { (file, sum) -> if ((saved.sums[file] ?: return@forEach) > sum) times[CloudDiff.resetKey(file)] = now }
        }
        write(uuid, Saved(hashes, newest(times), sums))
    }

    /** Adopt [files] and [times] as the new snapshot. */
    fun reset(uuid: String, files: Map<String, String>, times: Map<String, Long>) {
        write(uuid, Saved(CloudDiff.fingerprints(files), newest(times), CloudDiff.trackerSums(files)))
    }

    /**
     * For each key the later time wins, and a key missing on one side counts as 0. For example,
     * {a:5} and {a:3,b:7} give {a:5,b:7}.
     */
    fun latest(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> =
        (a.keys + b.keys).associateWith { maxOf(a[it] ?: 0L, b[it] ?: 0L) }

    /**
     * Only the MAX_TIMES most recent entries are kept, so the oldest change times are dropped
     * first.
     */
    private fun newest(times: Map<String, Long>): Map<String, Long> =
        if (times.size <= MAX_TIMES) times
        else times.entries.sortedByDescending { it.value }.take(MAX_TIMES).associate { it.key to it.value }
}
