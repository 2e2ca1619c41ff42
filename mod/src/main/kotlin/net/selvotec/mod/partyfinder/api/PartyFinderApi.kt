/*
 * Sends every party finder request to the backend under /partyfinder and turns each answer into a
 * typed callback. Each public call builds a GET or a JSON POST through get or post, which add the
 * identity headers. It then passes the request handle to done, which ignores the answer, or to
 * answer, which decodes it with a serializer. Both go through read, which separates success bodies
 * from error statuses and network failures.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import net.selvotec.mod.partyfinder.OwnStats
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.SboKey
import net.selvotec.mod.utils.http.Http
import net.selvotec.mod.utils.http.HttpRequestHandle

/**
 * The party finder's calls to the mod's backend (its address: the JVM system property `sbo.api`).
 * Each call hands its answer to onDone on the client thread, or a [PfError] to onError: the
 * server's own error body, else the HTTP status or the network failure.
 */
object PartyFinderApi {
    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. encodeDefaults
     * writes default fields such as an empty members list, while explicitNulls = false leaves out
     * null ones such as an unset ownRole.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    private val base: String get() = System.getProperty("sbo.api", "http://127.0.0.1:8765").trimEnd('/') + "/partyfinder"

    /** The SBO key and the player the call is made for. */
    private fun headers(): Map<String, String> = buildMap {
        // The key header is left out when no key is stored.
        SboKey.get().takeIf { it.isNotEmpty() }?.let { put("X-SBO-Key", it) }
        put("X-SBO-Uuid", OwnStats.uuid())
        // Falls back to the account name when Player.name is null.
        put("X-SBO-Name", Player.name ?: Player.accountName())
    }

    /**
     * serializer() is resolved from the parameter type of onDone, here CategoriesData.
     */
    fun categories(onError: (PfError) -> Unit, onDone: (CategoriesData) -> Unit) =
        answer(get("/categories"), serializer(), onError, onDone)

    fun counts(onError: (PfError) -> Unit, onDone: (Map<String, Int>) -> Unit) =
        answer(get("/counts"), PartyCounts.serializer(), onError) { onDone(it.counts) }

    fun reportProfile(body: ProfileBody, onError: (PfError) -> Unit, onDone: () -> Unit) =
        done(post("/profile", json.encodeToString(body)), onError, onDone)

    fun reportStats(body: StatsReportBody, onError: (PfError) -> Unit, onDone: () -> Unit) =
        done(post("/stats/report", json.encodeToString(body)), onError, onDone)

    fun ownStats(body: OwnStatsBody, onError: (PfError) -> Unit, onDone: (PlayerStats) -> Unit) =
        answer(post("/stats/own", json.encodeToString(body)), serializer(), onError, onDone)

    fun viewerStats(body: ViewerStatsBody, onError: (PfError) -> Unit, onDone: (ViewerStatsData) -> Unit) =
        answer(post("/stats/viewer", json.encodeToString(body)), serializer(), onError, onDone)

    fun parties(partyType: String, onError: (PfError) -> Unit, onDone: (List<PartyView>) -> Unit) =
        answer(get("/parties?type=$partyType"), PartiesData.serializer(), onError) { onDone(it.parties) }

    fun createParty(body: PartyBody, onError: (PfError) -> Unit, onDone: (PartyView) -> Unit) =
        answer(post("/parties/create", json.encodeToString(body)), serializer(), onError, onDone)

    fun updateParty(body: PartyBody, onError: (PfError) -> Unit, onDone: (PartyView) -> Unit) =
        answer(post("/parties/update", json.encodeToString(body)), serializer(), onError, onDone)

    /**
     * The body is an empty JSON object with no party id, so only the headers say whose party to
     * delete.
     */
    fun deleteParty(onError: (PfError) -> Unit, onDone: () -> Unit) =
        done(post("/parties/delete", "{}"), onError, onDone)

    fun joinParty(partyId: String, onError: (PfError) -> Unit, onDone: (PartyView) -> Unit) =
        answer(post("/parties/join", json.encodeToString(PartyIdBody(partyId))), serializer(), onError, onDone)

    fun leaveParty(partyId: String, onError: (PfError) -> Unit, onDone: () -> Unit) =
        done(post("/parties/leave", json.encodeToString(PartyIdBody(partyId))), onError, onDone)

    fun check(body: CheckBody, onError: (PfError) -> Unit, onDone: (CheckData) -> Unit) =
        answer(post("/check", json.encodeToString(body)), serializer(), onError, onDone)

    private fun get(path: String) = Http.get(base + path, headers())

    private fun post(path: String, body: String) = Http.post(base + path, body, headers())

    private fun done(handle: HttpRequestHandle, onError: (PfError) -> Unit, onDone: () -> Unit) =
        read(handle, onError) { onDone() }

    /**
     * A body that fails to decode becomes INVALID_RESPONSE, and return@read ends the lambda, so
     * onDone is not called.
     */
    private fun <T> answer(handle: HttpRequestHandle, type: KSerializer<T>, onError: (PfError) -> Unit, onDone: (T) -> Unit) =
        read(handle, onError) { body ->
            val value = runCatching { json.decodeFromString(type, body) }
                .getOrElse { return@read onError(PfError("INVALID_RESPONSE", it.message ?: "Unreadable answer")) }
            onDone(value)
        }

    /**
     * An error status is read as the server's PfError only if it decodes and has a non-empty code.
     * Otherwise, for example a 503 with an HTML body gives code HTTP_503 with "HTTP 503" and the
     * status message.
     */
    private fun read(handle: HttpRequestHandle, onError: (PfError) -> Unit, onBody: (String) -> Unit) {
        handle.result { response ->
            val body = response.body?.string().orEmpty()
            if (response.isSuccessful) onBody(body)
            else onError(runCatching { json.decodeFromString(PfError.serializer(), body) }.getOrNull()
                ?.takeIf { it.code.isNotEmpty() } ?: PfError("HTTP_${response.code}", "HTTP ${response.code} ${response.message}"))
        }
        // A failure with no answer at all becomes NETWORK, using toString when the exception has
        // no message.
        handle.error { onError(PfError("NETWORK", it.message ?: it.toString())) }
    }
}
