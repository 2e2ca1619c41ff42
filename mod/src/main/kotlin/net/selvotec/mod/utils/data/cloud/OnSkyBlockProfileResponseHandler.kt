/*
 * Handles the status response fetched for a SkyBlock profile. A server failure pauses auto sync,
 * quietly for non-supporters and with a friendly reason otherwise. A success remembers the picked
 * slot and runs CloudSync.autoDecide for it on CloudSync.worker. HTTP errors, empty bodies and
 * decode errors go to handle.fail.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.Json
import net.selvotec.mod.utils.data.CloudStatusResponse
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf

class OnSkyBlockProfileResponseHandler(private val handle: HttpRequestHandle, private val ignoreUnknownKeys: Boolean) : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        if (!response.isSuccessful) {
            handle.fail(httpErrorOf(response))
            return
        }

        val JSONString = response.body?.string()
        if (JSONString.isNullOrBlank()) {
            handle.fail(Exception("Cannot parse JSON: Response body was empty."))
            return
        }

        try {
            val json = Json { this.ignoreUnknownKeys = this@OnSkyBlockProfileResponseHandler.ignoreUnknownKeys }
            val parsed = json.decodeFromString<CloudStatusResponse>(JSONString)

            if (!parsed.success) {
                // The not-supporter case pauses without a reason message.
                if (CloudSync.notSupporter(parsed.code, parsed.error)) CloudSync.pauseQuietly()
                else CloudSync.pauseAuto(CloudSync.friendly(parsed.error))
                return
            }

            val slot = CloudSync.pickSlot(parsed.slots)
            CloudSync.remember(slot)
            // autoDecide gets the same slot, possibly null, that was just remembered, and runs on
            // the worker rather than in this callback.
            CloudSync.worker.execute { CloudSync.autoDecide(slot) }
        }
        catch (exception: Exception) {
            handle.fail(exception)
        }
    }
}
