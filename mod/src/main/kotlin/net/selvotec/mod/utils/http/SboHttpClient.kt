/*
 * Builds a RefreshingHttpClient whose refresh is driven by Register.onTick, by default every 24000
 * ticks.
 */
package net.selvotec.mod.utils.http

import java.net.http.HttpClient
import net.selvotec.mod.utils.events.Register

fun createRefreshingHttpClient(
    refreshIntervalTicks: Int? = 20 * 60 * 20,
    configure: HttpClient.Builder.() -> Unit,
) = RefreshingHttpClient(refreshIntervalTicks, { interval, refresh -> Register.onTick(interval) { refresh() } }, configure)
