/*
 * Handles the response of a cloud status request and passes the chosen slot, possibly null, to the
 * callback. A server-side failure goes to a FetchStatusRunnable handed to mc.schedule with its
 * not-supporter verdict. A success marks premium true, remembers the picked slot and delivers it.
 * HTTP errors, empty bodies and decoding exceptions go to handle.fail, not the callback.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.CloudSlotMeta
import net.selvotec.mod.utils.data.CloudStatusResponse
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf

class FetchStatusResponseHandler(private val handle: HttpRequestHandle, private val ignoreUnknownKeys: Boolean, private val callback: (CloudSlotMeta?) -> Unit): (HttpResponse) -> Unit{
    override fun invoke(response: HttpResponse) {
        if (response.isSuccessful) {
            val JSONString = response.body?.string()

            if (JSONString.isNullOrBlank()) {
                handle.fail(Exception("Cannot parse JSON: Response body was empty."))
                return
            }

            try {
                val json = Json { this.ignoreUnknownKeys = this@FetchStatusResponseHandler.ignoreUnknownKeys }
                val parsed = json.decodeFromString<CloudStatusResponse>(JSONString)

                if (!parsed.success) {
                    val notSupporter = CloudSync.notSupporter(parsed.code, parsed.error)
                    // Premium is cleared only when the code and error mark the user as not a
                    // supporter; other failures leave it unchanged.
                    if (notSupporter) CloudSync.rememberPremium(false)
                    SBOKotlin.mc.schedule(FetchStatusRunnable(callback, parsed, notSupporter))
                    return
                }

                CloudSync.rememberPremium(true)
                val slot = CloudSync.pickSlot(parsed.slots)
                // Unlike the key-set handler, a null pick is still remembered and delivered.
                CloudSync.remember(slot)
                CloudSync.deliverStatus(slot, callback)
            }
            catch (exception: Exception) {
                handle.fail(exception)
            }
        }
        else {
            handle.fail(httpErrorOf(response))
        }
    }
}
