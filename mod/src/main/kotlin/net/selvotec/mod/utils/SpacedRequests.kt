package net.selvotec.mod.utils

/**
 * Keeps sent requests at least [spacingMs] apart.
 *
 * [request] sends immediately if the last sent request is older than the
 * spacing window. Otherwise it defers the request so it lands exactly when
 * the window closes, but only if nothing is already waiting. [refused]
 * reports whether a refusal should be retried. The first refusal queues a
 * single retry after a full window. The next one gives up and resets the
 * retry state.
 *
 * The clock, the scheduler and the send action are injected.
 */
internal class SpacedRequests(
    private val spacingMs: Long,
    private val now: () -> Long,
    private val later: (delayMs: Long, action: () -> Unit) -> Unit,
    private val send: () -> Unit
) {
    private var lastSent: Long? = null
    private var waiting = false
    private var retried = false

    fun request() {
        // While a deferred send is pending, further requests are dropped rather than queued.
        if (waiting) return
        // No request yet sends at once. Example: spacing 1000, last sent at 5000, now 5300, so it
        // waits 700.
        val wait = lastSent?.let { it + spacingMs - now() } ?: 0L

        if (wait <= 0) {
            sendNow()
        } else {
            waiting = true
            later(wait) {
                waiting = false
                sendNow()
            }
        }
    }

    private fun sendNow() {
        // Stamped before sending, so the window runs from the send's start.
        lastSent = now()
        send()
    }

    fun refused(): Boolean {
        return if (retried) {
            // The retry was refused too; give up.
            retried = false
            false
        } else {
            retried = true
            // Retry only after a full fresh window.
            lastSent = now()
            request()
            true
        }
    }

    fun answered() {
        // A success lets the next refusal retry again.
        retried = false
    }
}
