/*
 * Handles the HTTP response to a cloud status request. A successful decode marks the account as
 * premium and picks the slot named "sbo" from the returned list, then both remembers that slot and
 * passes it to deliverStatus. An unsuccessful response instead builds an ERROR status on the
 * client thread, with notSupporter set from CloudSync.notSupporter. Empty bodies, HTTP errors and
 * decoding failures go to handle.fail and skip the callback.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.CloudStatusResponse
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf

class CloudSyncFetchStatusInlinedToJsonClosure(
    val handle: HttpRequestHandle,
    val ignoreUnknownKeys: Boolean,
    val callback: ((CloudSync.Status) -> Unit)
) : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        if (response.isSuccessful) {
            val json = response.body?.string()
            if (!json.isNullOrBlank()) {
                try {
                    val jsonParser = Json {
                        this.ignoreUnknownKeys = this@CloudSyncFetchStatusInlinedToJsonClosure.ignoreUnknownKeys
                    }
                    val data = jsonParser.decodeFromString<CloudStatusResponse>(json)
                    if (data.success) {
                        CloudSync.rememberPremium(true)
                        // firstOrNull yields null when no slot is named "sbo", and that null is
                        // passed on to both remember and deliverStatus.
                        val remote = data.slots.firstOrNull { it.slot == "sbo" }
                        CloudSync.remember(remote)
                        CloudSync.deliverStatus(remote, this.callback)
                    } else {
                        val notSupporter = CloudSync.notSupporter(data.code, data.error)
                        // Premium is cleared only when the error is recognised as not-supporter;
                        // any other error leaves the remembered premium state unchanged.
                        if (notSupporter) CloudSync.rememberPremium(false)
                        SBOKotlin.mc.schedule {
                            this.callback.invoke(CloudSync.Status(CloudSync.SyncState.ERROR, message = CloudSync.friendly(data.error), notSupporter = notSupporter))
                        }
                    }
                } catch (e: Exception) {
                    this.handle.fail(e)
                }
            } else {
                this.handle.fail(Exception("Cannot parse JSON: ${"Response body was empty."}"))
            }
        } else {
            this.handle.fail(httpErrorOf(response))
        }
    }
}
