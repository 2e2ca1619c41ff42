/*
 * Handles the cloud status reply: transport, empty-body and decoding failures go to the request
 * handle, while a successful status has its "sbo" slot stored by CloudSync and then passed to the
 * callback.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.CloudSlotMeta
import net.selvotec.mod.utils.data.CloudStatusResponse
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf

/**
 * Parses the cloud status response, remembers SBO's cloud slot and passes it to [block]
 * (null when the slot is missing). HTTP errors, empty bodies and parse failures fail the handle.
 */
internal class CloudInfoResponseHandler(
    private val handle: HttpRequestHandle,
    private val ignoreUnknownKeys: Boolean,
    private val block: (CloudSlotMeta?) -> Unit
) : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        if (!response.isSuccessful) {
            handle.fail(httpErrorOf(response))
            return
        }
        val body = response.body?.string()
        if (body.isNullOrBlank()) {
            handle.fail(Exception("Cannot parse JSON: Response body was empty."))
            return
        }
        try {
            // A new Json instance is built for each response so that it applies the constructor's
            // ignoreUnknownKeys flag.
            val statusResponse = Json { ignoreUnknownKeys = this@CloudInfoResponseHandler.ignoreUnknownKeys }.decodeFromString<CloudStatusResponse>(body)
            // A decoded status with success false only logs a warning, so the handle is not failed
            // and the callback is not called.
            if (!statusResponse.success) {
                SBOKotlin.logger.warn("[CloudSync] status response is not successfull: ${statusResponse.error}")
                return
            }
            val slot = statusResponse.slots.firstOrNull { it.slot == "sbo" }
            // Because the slot is stored before the callback runs, it stays stored even if block
            // throws, and the catch below turns that exception into a handle failure.
            CloudSync.remember(slot)
            block(slot)
        } catch (e: Exception) {
            handle.fail(e)
        }
    }
}
