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

    /** The signed-in account, for the calls about the player's own data. */
    private fun account(): String = "uuid=${Player.accountUuid()}&name=${URLEncoder.encode(Player.accountName(), Charsets.UTF_8)}"

    fun customizers(version: String?): HttpRequestHandle =
        Http.get("$base/customizers" + (version?.let { "?version=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: ""), headers())

    fun ownCustomizer(): HttpRequestHandle = Http.get("$base/customizer?${account()}", headers())

    fun saveCustomizer(settings: CustomizerSettings): HttpRequestHandle =
        Http.post("$base/customizer?${account()}", Json.encodeToString(CustomizerSettings.serializer(), settings), headers())

    fun infoReport(json: String): HttpRequestHandle = Http.post("$base/infoReport", json, headers())
}
