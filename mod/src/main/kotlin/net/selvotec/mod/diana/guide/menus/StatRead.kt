package net.selvotec.mod.diana.guide.menus

import net.selvotec.mod.diana.guide.MfSource
import net.selvotec.mod.diana.guide.ProfileSaved
import net.selvotec.mod.utils.time.TimeUtil

/**
 * What this profile knows about one stat: its total, its breakdown by source,
 * and when it was last read whole.
 *
 * Sources the guide marks as only applying some of the time ([sometimes]) are
 * left out of the stored copy, and their share is taken off its total.
 */
class StatRead(
    val stat: String,
    fileName: String,
    /** Asked at each reading, not once. */
    private val guideSources: () -> List<MfSource>,
) {
    private val saved = ProfileSaved(fileName, StatState.serializer(), stat)

    /**
     * With nothing saved, reads fall back to a default StatState instead of null.
     */
    private val state: StatState get() = saved.get() ?: StatState()

    val total: Double? get() = state.total
    val sources: Map<String, Double>? get() = state.sources
    val complete: Boolean get() = state.complete

    /** When this stat was last read whole. */
    val readAt: Long? get() = state.readAt

    internal fun update(full: Boolean = false, change: (StatState) -> StatState) {
        val old = state
        // Any readAt set by change is replaced: a full read stamps the current time, and otherwise
        // the previous stamp is kept.
        val next = change(old).copy(
            readAt = if (full) TimeUtil.currentTimeMillis() else old.readAt,
        )

        // The stored copy drops the sometimes sources and subtracts their
        // values from the total; the reading itself is kept as it came.
        val partial = next.sources.orEmpty().filterKeys(::sometimes)
        // This is null when the reading carried no sources, so the stored sources stay null rather
        // than empty.
        val kept = next.sources?.filterKeys { it !in partial }
        // A null total stays null. For example, a total of 300 with sometimes sources worth 50 and
        // 20 is stored as 230.
        val total = next.total?.minus(partial.values.sum())
        saved.set(next, next.copy(total = total, sources = kept))
    }

    /** A source is "sometimes" when the guide marks it so and one of its
     *  `|`-separated stat names matches [name]. */
    private fun sometimes(name: String): Boolean = guideSources().any { src ->
        src.sometimes && src.stats?.split("|")?.any { s ->
            if (src.exact) name.equals(s, ignoreCase = true) else name.contains(s, ignoreCase = true)
        } == true
    }
}
