package net.selvotec.mod.utils.render

object FontMetrics {
    // Bumped whenever cached text measurements become stale.
    var generation: Int = 0
        private set

    @JvmStatic
    fun invalidate() {
        // Overlay lines compare this against their stored generation and then remeasure.
        generation++
    }
}
