package net.selvotec.mod.diana.guide.menus

import net.selvotec.mod.utils.time.TimeUtil

/**
 * The estimating machinery. Feed it what the board shows and it works out where the
 * player is on the path. Keeps nothing beyond the current visit.
 */
class RouteProgress {
    var reached = -1
        private set
    var settled = false
        private set
    var toFix: List<String> = emptyList()
        private set
    var offWay = false
        private set
    var pageCount: Int? = null
        private set
    var complete = false
        private set
    val pagesSeen = HashSet<Int>()

    fun reset() {
        reached = -1
        settled = false
        toFix = emptyList()
        offWay = false
        pageCount = null
        complete = false
        pagesSeen.clear()
        doneSince = 0
    }

    /** When the current run of "done" reads began, or 0 when there is none. */
    private var doneSince = 0L

    /**
     * No next page means done. With a known page count, done once that many distinct settled pages
     * are seen. Without one, it falls back to the latest settled read.
     */
    fun pagesDone(path: MenuPath): Boolean =
        path.nextPage == null || (pageCount?.let { pagesSeen.size >= it } ?: settled)

    /** Read the board and move the estimate. */
    fun update(path: MenuPath, view: PageView) {
        // Recomputed on every read, but reached keeps its last step when the view shows none.
        offWay = view.step == null
        view.step?.let { reached = it }
        if (view.onTarget) {
            // Only reads on the target page move settlement; the newest read wins.
            settled = view.settled
            toFix = view.toFix
            view.pageCount?.let { pageCount = it }
            if (view.settled) { view.page?.let { pagesSeen.add(it) } }
        }
        // Once complete, it stays so until reset, though settlement and pages are still tracked.
        if (complete) return
        val done = view.onTarget && reached >= path.steps.size &&
            settled && pagesDone(path)
        // A done read only counts once it has held for DONE_DELAY_MS.
        val now = TimeUtil.currentTimeMillis()
        // Example: a done read at 1000 ms, then another at 1700 ms, sets complete. Any read that
        // is not done restarts the wait.
        when {
            !done -> doneSince = 0L
            doneSince == 0L -> doneSince = now
            now - doneSince >= DONE_DELAY_MS -> complete = true
        }
    }

    private companion object {
        const val DONE_DELAY_MS = 700L
    }
}
