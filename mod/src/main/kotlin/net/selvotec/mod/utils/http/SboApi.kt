package net.selvotec.mod.utils.http

import net.selvotec.mod.utils.SboKey

/** The calls to the mod's backend; its address comes from the JVM system property `sbo.api`. */
object SboApi {
    private val base: String get() = System.getProperty("sbo.api", "http://127.0.0.1:8765").trimEnd('/')

    /** The player's SBO key goes with each call, when one is set. */
    private fun headers(): Map<String, String> = SboKey.get().takeIf { it.isNotEmpty() }?.let { mapOf("X-SBO-Key" to it) } ?: emptyMap()

    fun countActiveUsers(): HttpRequestHandle = Http.get("$base/countActiveUsers", headers())

    fun burrowsCollecting(): HttpRequestHandle = Http.get("$base/burrowsCollecting", headers())

    fun burrowUpload(body: String): HttpRequestHandle = Http.post("$base/burrowUpload", body, headers())

    fun itemPrices(): HttpRequestHandle = Http.get("$base/itemPrices", headers())
}
