/*
 * Builds java.net.http requests (GET without a body, JSON POST with one, 20 s timeout) and sends
 * them through one shared client with a 10 s connect timeout. get and post return a handle at once
 * and later complete or fail it inside mc.execute, so callbacks run on the client thread.
 * postAndWait blocks its caller instead.
 */
package net.selvotec.mod.utils.http

import java.net.URI
import java.net.http.HttpRequest
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.selvotec.mod.SBOKotlin

/** Sends requests off the client thread and hands each answer back on it. */
object Http {
    private val http = createRefreshingHttpClient { connectTimeout(Duration.ofSeconds(10)) }

    fun get(url: String, headers: Map<String, String> = emptyMap()): HttpRequestHandle = send(url, null, headers)

    fun post(url: String, json: String, headers: Map<String, String> = emptyMap()): HttpRequestHandle = send(url, json, headers)

    /** Sends and waits for the answer, for when no later tick will deliver it. */
    fun postAndWait(url: String, json: String, headers: Map<String, String> = emptyMap()): HttpResponse {
        // Blocks the calling thread; transport failures and bad URLs throw here instead of
        // reaching a handle.
        val response = http.client.send(request(url, json, headers), java.net.http.HttpResponse.BodyHandlers.ofString())
        return HttpResponse(response.statusCode(), reason(response.statusCode()), HttpResponse.Body(response.body()))
    }

    private fun request(url: String, json: String?, headers: Map<String, String>): HttpRequest =
        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).apply {
            headers.forEach { (name, value) -> header(name, value) }
            if (json == null) GET() else header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
        }.build()

    private fun send(url: String, json: String?, headers: Map<String, String>): HttpRequestHandle {
        val handle = HttpRequestHandle()
        // A malformed URL or header makes the builder throw IllegalArgumentException, which is
        // passed to fail through mc.execute like any other failure.
        val request = try {
            request(url, json, headers)
        } catch (e: IllegalArgumentException) {
            SBOKotlin.mc.execute { handle.fail(e) }
            return handle
        }
        http.client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofString()).whenComplete { response, error ->
            SBOKotlin.mc.execute {
                // Any response, whatever its status, completes the handle; a non-Exception
                // Throwable is wrapped so that fail always gets an Exception.
                if (error != null) handle.fail(error as? Exception ?: Exception(error))
                else handle.complete(HttpResponse(response.statusCode(), reason(response.statusCode()), HttpResponse.Body(response.body())))
            }
        }
        // Returned before the answer arrives.
        return handle
    }

    /** HTTP/2 carries no reason phrase, so the common ones are named here. */
    private fun reason(code: Int) = when (code) {
        // Codes not listed, such as 201 or 418, get an empty reason.
        200 -> "OK"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        429 -> "Too Many Requests"
        500 -> "Internal Server Error"
        502 -> "Bad Gateway"
        503 -> "Service Unavailable"
        else -> ""
    }

    /** The key's value as a boolean; false when missing or not a boolean. */
    fun getBoolean(obj: JsonObject, key: String): Boolean =
        runCatching { obj[key]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: false
}
