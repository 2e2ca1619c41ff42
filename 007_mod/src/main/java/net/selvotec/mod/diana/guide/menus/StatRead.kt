package net.selvotec.mod.diana.guide.menus

import net.selvotec.mod.diana.guide.MfSource
import net.selvotec.mod.diana.guide.ProfileSaved
import net.selvotec.mod.utils.time.TimeUtil

/** A reader of one stat, and its saved state. */
class StatRead(val stat: String, fileName: String, private val guideSources: () -> List<MfSource>) {
    private val saved = ProfileSaved(fileName, StatState.serializer(), stat)
    /**
     * With nothing saved, reads fall back to an empty default state.
     */
    private val state: StatState get() = saved.get() ?: StatState()
    val total get() = state.total
    val sources get() = state.sources
    val complete get() = state.complete
    val readAt get() = state.readAt

    /** A full read also stamps `readAt` with the current time. */
    internal fun update(full: Boolean = false, change: (StatState) -> StatState) {
        val before = state
        // A partial update keeps the previous readAt.
        val after = change(before).copy(readAt = if (full) TimeUtil.currentTimeMillis() else before.readAt)
        // "Sometimes" sources are left out of the lasting copy, both from the sources
        // and from the total.
        val sometimes = after.sources.orEmpty().filterKeys { it.sometimes() }
        val source = after.sources?.filterKeys { it !in sometimes }
        val base = after.total?.let { it - sometimes.values.sum() }
        val next = after.copy(total = base, sources = source)
        saved.set(after, next)
    }

    /** True when a "sometimes" guide source names this stat. */
    private fun String.sometimes(): Boolean = guideSources().any { source ->
        source.sometimes && source.stats?.split("|")?.any { stat ->
            if (source.exact) equals(stat, true) else contains(stat, true)
        } == true
    }

}
