package net.selvotec.mod.utils.data.cloud

import com.google.gson.Gson
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.LocalStore
import net.selvotec.mod.utils.time.TimeUtil

/**
 * Saves, per account, when each piece of data was last changed. The
 * fingerprints of the files are compared with the saved ones; a tracked
 * file whose total has gone down counts as reset.
 */
object CloudChanges {

    /** At most this many change times are kept, the newest ones. */
    private const val MAX_TIMES = 250

    private val store = LocalStore("cloud-changes.json")
    private val gson = Gson()

    private class Saved(
        val hashes: Map<String, Int> = emptyMap(),
        val times: Map<String, Long> = emptyMap(),
        val sums: Map<String, Double> = emptyMap(),
    )

    private fun load(uuid: String): Saved = try {
        // A missing or unreadable entry gives an empty Saved, which track treats as having no
        // baseline.
        store[uuid]?.let { gson.fromJson(it, Saved::class.java) } ?: Saved()
    } catch (_: Throwable) {
        Saved()
    }

    private fun write(uuid: String, saved: Saved) {
        try {
            store[uuid] = gson.toJson(saved)
        } catch (e: Throwable) {
            SBOKotlin.logger.warn("[CloudSync] could not remember the change times: ${e.message}")
        }
    }

    fun times(uuid: String): Map<String, Long> = load(uuid).times

    /** Compares the given files with the saved state and saves the times.
     *  Unchanged hashes keep their time, changed ones get [now]; entries of
     *  items that are gone stay untouched. Every tracked file whose total
     *  has gone down gets its reset key set to [now]. */
    fun track(uuid: String, files: Map<String, String>, now: Long = TimeUtil.currentTimeMillis()) {
        val saved = load(uuid)
        val hashes = CloudDiff.fingerprints(files)
        val sums = CloudDiff.trackerSums(files)
        // With nothing changed, no write is done and all times stay as they are.
        if (hashes == saved.hashes && sums == saved.sums) return
        val times = saved.times.toMutableMap()
        // No baseline yet: nothing to compare against, so only the current
        // state is stored.
        if (saved.hashes.isNotEmpty()) {
            // Only ids present both before and now with a different hash get [now]; new ids get no
            // time.
            for ((id, hash) in hashes) if (saved.hashes[id]?.let { it != hash } == true) times[id] = now
            // Needs a previous sum and a strictly lower one now: 120.0 to 80.0 sets the reset key,
            // while 80.0 to 120.0 does not.
            for ((file, sum) in sums) if (saved.sums[file]?.let { sum < it } == true) times[CloudDiff.resetKey(file)] = now
        }
        // Hashes and sums are replaced whole, but the times of gone items stay until newest trims
        // them.
        write(uuid, Saved(hashes, newest(times), sums))
    }

    /** Trusts the given files as the new state. */
    fun reset(uuid: String, files: Map<String, String>, times: Map<String, Long>) =
        write(uuid, Saved(CloudDiff.fingerprints(files), newest(times), CloudDiff.trackerSums(files)))

    /** Merges two time maps, the newer entry wins. */
    fun latest(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> =
        (a.keys + b.keys).associateWith { maxOf(a[it] ?: 0L, b[it] ?: 0L) }

    /** Drops the oldest entries beyond MAX_TIMES. */
    private fun newest(times: Map<String, Long>): Map<String, Long> =
        if (times.size <= MAX_TIMES) times else times.entries.sortedByDescending { it.value }.take(MAX_TIMES).associate { it.key to it.value }
}
