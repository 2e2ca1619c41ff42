package net.selvotec.mod.utils.http

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import net.selvotec.mod.customizer.CustomizerSettings
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.SboKey

/** The calls to the mod's backend; its address comes from the JVM system property `sbo.api`. */
object SboApi {
    private val base: String get() = System.getProperty("sbo.api", "http://127.0.0.1:8765").trimEnd('/')

    /** The player's SBO key goes with each call, when one is set. */
    private fun headers(): Map<String, String> = SboKey.get().takeIf { it.isNotEmpty() }?.let { mapOf("X-SBO-Key" to it) } ?: emptyMap()

    fun countActiveUsers(): HttpRequestHandle = Http.get("$base/countActiveUsers", headers())

    fun burrowsCollecting(): HttpRequestHandle = Http.get("$base/burrowsCollecting", headers())

    fun burrowUpload(body: String): HttpRequestHandle = Http.post("$base/burrowUpload", body, headers())

    /** The player's SBO achievement stats; readCache lets the server answer from its cache. */
    fun achievementStats(name: String, readCache: Boolean): HttpRequestHandle =
        Http.get("$base/achievementStats?name=$name&readCache=$readCache", headers())

    /** The Diana guide's data; [version] (the one held, if any) lets the server answer `unchanged`. */
    fun guide(version: String?): HttpRequestHandle =
        Http.get("$base/guide" + (version?.let { "?version=$it" } ?: ""), headers())

    /** The key's cloud slots. */
    fun cloudStatus(): HttpRequestHandle = Http.get("$base/cloud/status", headers())

    fun cloudDownload(slot: String): HttpRequestHandle = Http.get("$base/cloud/slot?slot=$slot", headers())

    /** [json]: the envelope as `data`, the slot version it replaces as `version`, and `force`. */
    fun cloudUpload(slot: String, json: String): HttpRequestHandle = Http.post("$base/cloud/upload?slot=$slot", json, headers())

    /** The same upload, answered before it returns (the game is closing). */
    fun cloudUploadNow(slot: String, json: String): HttpResponse = Http.postAndWait("$base/cloud/upload?slot=$slot", json, headers())

    fun cloudDelete(slot: String): HttpRequestHandle = Http.post("$base/cloud/delete?slot=$slot", "{}", headers())
    /** The signed-in account, for the calls about the player's own data. */
    private fun account(): String = "uuid=${Player.accountUuid()}&name=${URLEncoder.encode(Player.accountName(), Charsets.UTF_8)}"

    fun customizers(version: String?): HttpRequestHandle =
        Http.get("$base/customizers" + (version?.let { "?version=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: ""), headers())

    fun ownCustomizer(): HttpRequestHandle = Http.get("$base/customizer?${account()}", headers())

    fun saveCustomizer(settings: CustomizerSettings): HttpRequestHandle =
        Http.post("$base/customizer?${account()}", Json.encodeToString(CustomizerSettings.serializer(), settings), headers())

    fun infoReport(json: String): HttpRequestHandle = Http.post("$base/infoReport", json, headers())

    fun itemPrices(): HttpRequestHandle = Http.get("$base/itemPrices", headers())
}
