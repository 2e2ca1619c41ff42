package net.selvotec.mod.utils.http

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

/**
 * Represents an async HTTP request and its later completion state.
 */
class HttpRequestHandle {
    private var onResultCallback: ((HttpResponse) -> Unit)? = null
    private var onErrorCallback: ((Exception) -> Unit)? = null

    private var pendingResponse: HttpResponse? = null
    private var pendingError: Exception? = null

    @PublishedApi
    internal var onResult: ((HttpResponse) -> Unit)?
        get() = onResultCallback
        set(value) {
            onResultCallback = value
            deliver()
        }

    @PublishedApi
    internal var onError: ((Exception) -> Unit)?
        get() = onErrorCallback
        set(value) {
            onErrorCallback = value
            deliver()
        }

    /**
     * Sets the callback that is invoked with the HTTP response.
     *
     * If the response already completed before this method was called, the callback is executed
     * immediately exactly once.
     */
    fun result(callback: (HttpResponse) -> Unit) = apply {
        onResult = callback
    }

    /**
     * Parses the response body as JSON and passes the deserialized object to [onSuccess].
     *
     * @param [ignoreUnknownKeys] Whether to ignore unknown keys in the JSON response. Defaults to `false`.
     * @param [onSuccess] Callback that is invoked with the deserialized object on success.
     */
    inline fun <reified T> toJson(ignoreUnknownKeys: Boolean = false, noinline onSuccess: (T) -> Unit) = apply {
        onResult = { response ->
            if (response.isSuccessful) {
                val body = response.body?.string()
                if (body.isNullOrBlank()) {
                    fail(Exception("Cannot parse JSON: Response body was empty."))
                } else {
                    try {
                        val json = Json { this.ignoreUnknownKeys = ignoreUnknownKeys }
                        onSuccess(json.decodeFromString(serializer<T>(), body))
                    } catch (e: Exception) {
                        fail(e)
                    }
                }
            } else {
                fail(response.httpErrorOf())
            }
        }
    }

    fun toJsonObject(onSuccess: (JsonObject) -> Unit) = apply {
        onResult = { response ->
            if (response.isSuccessful) {
                val body = response.body?.string()
                if (body.isNullOrBlank()) {
                    fail(Exception("Cannot parse JSON: Response body was empty."))
                } else {
                    try {
                        onSuccess(Json.parseToJsonElement(body).jsonObject)
                    } catch (e: Exception) {
                        this.fail(e)
                    }
                }
            } else {
                fail(response.httpErrorOf())
            }
        }
    }

    /**
     * Sets the callback that is invoked when an exception occurred.
     *
     * If an exception already occurred before this method was called, the callback is executed
     * immediately exactly once.
     */
    fun error(callback: (Exception) -> Unit) = apply {
        onError = callback
    }

    internal fun complete(response: HttpResponse) {
        synchronized(this) {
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

    private fun deliver() {
        val resultCallback: ((HttpResponse) -> Unit)?
        val errorCallback: ((Exception) -> Unit)?
        var response: HttpResponse? = null
        var error: Exception? = null

        synchronized(this) {
            resultCallback = onResultCallback
            errorCallback = onErrorCallback

            if (resultCallback != null) {
                response = pendingResponse
                pendingResponse = null
            }

            if (errorCallback != null) {
                error = pendingError
                pendingError = null
            }
        }

        response?.let { resultCallback?.invoke(it) }
        error?.let { errorCallback?.invoke(it) }
    }
}
