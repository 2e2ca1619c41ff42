package net.selvotec.mod.utils.http

import java.net.http.HttpClient

/** Keeps one HttpClient and builds a fresh one every interval, so stale connections don't pile up. */
class RefreshingHttpClient(
    refreshIntervalTicks: Int?,
    scheduleRefresh: (Int, () -> Unit) -> Unit,
    private val configure: HttpClient.Builder.() -> Unit,
) {
    @Volatile
    var client: HttpClient = build()
        private set

    init {
        // Without an interval the client is kept for good.
        refreshIntervalTicks?.let { scheduleRefresh(it) { client = build() } }
    }

    private fun build(): HttpClient = HttpClient.newBuilder().apply(configure).build()
}
