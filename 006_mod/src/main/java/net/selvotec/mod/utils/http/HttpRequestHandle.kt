/*
 * Collects the outcome of one HTTP request, either a response or an exception, and passes it to
 * callbacks registered through a fluent chain. complete and fail store the outcome under the
 * handle's lock. Setting either callback also triggers delivery, so callbacks work whether they
 * are registered before or after the outcome arrives. toJson and toJsonObject wrap result with
 * parsing that sends failures through fail, so the error callback sees parse errors too.
 */
package net.selvotec.mod.utils.http

import kotlin.PublishedApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class HttpRequestHandle {
    @PublishedApi
    internal var onResult: ((HttpResponse) -> Unit)? = null
        set(value) {
            // The setter calls deliver so that an outcome stored before registration still reaches
            // this callback.
            field = value
            deliver()
        }

    @PublishedApi
    internal var onError: ((Exception) -> Unit)? = null
        set(value) {
            field = value
            deliver()
        }

    private var pendingResponse: HttpResponse? = null
    private var pendingError: Exception? = null

    fun result(callback: (HttpResponse) -> Unit): HttpRequestHandle {
        // This replaces any earlier result callback, so only the most recent one, including those
        // set by toJson or toJsonObject, gets the response.
        onResult = callback
        return this
    }

    inline fun <reified T> toJson(
        ignoreUnknownKeys: Boolean = false,
        crossinline onSuccess: (T) -> Unit
    ): HttpRequestHandle {
        result { response ->
            response.parseJson<T>(
                ignoreUnknownKeys = ignoreUnknownKeys,
                onSuccess = onSuccess,
                onError = ::fail
            )
        }
        return this
    }

    fun toJsonObject(onSuccess: (JsonObject) -> Unit): HttpRequestHandle {
        result { response ->
            if (response.isSuccessful) {
                val body = response.body?.string()
                if (body.isNullOrBlank()) {
                    fail(Exception("Cannot parse JSON: Response body was empty."))
                    return@result
                }

                try {
                    onSuccess(Json.parseToJsonElement(body).jsonObject)
                } catch (e: Exception) {
                    fail(e)
                }
            } else {
                // Responses that are not successful become exceptions through httpErrorOf and
                // never reach onSuccess.
                fail(response.httpErrorOf())
            }
        }
        return this
    }

    fun error(callback: (Exception) -> Unit): HttpRequestHandle {
        onError = callback
        return this
    }

    internal fun complete(response: HttpResponse) {
        synchronized(this) {
            // If a response is still undelivered, a second complete overwrites it.
            pendingResponse = response
        }
        deliver()
    }

    @PublishedApi
    internal fun fail(exception: Exception) {
        synchronized(this) {
            pendingError = exception
        }
        deliver()
    }

    // Hands a pending outcome to its callback once that callback is set; each outcome is delivered once.
    private fun deliver() {
        var callback: ((HttpResponse) -> Unit)? = null
        var response: HttpResponse? = null
        var errorCallback: ((Exception) -> Unit)? = null
        var error: Exception? = null

        // Reading and clearing under one lock stops two concurrent deliver calls from handing out
        // the same outcome twice.
        synchronized(this) {
            callback = onResult
            errorCallback = onError

            if (callback != null) {
                response = pendingResponse
                pendingResponse = null
            }

            if (errorCallback != null) {
                error = pendingError
                pendingError = null
            }
        }

        // Callbacks run outside the lock, so a slow callback does not block complete or fail on
        // other threads.
        response?.let { callback?.invoke(it) }
        error?.let { errorCallback?.invoke(it) }
    }
}
