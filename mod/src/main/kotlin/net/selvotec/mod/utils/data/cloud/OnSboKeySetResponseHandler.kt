/*
 * After a key is set, re-reads the cloud status. When the response succeeds and CloudSync.pickSlot
 * finds a slot, it remembers that slot and hands OnSboKeySetRunnable to mc.schedule.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.CloudStatusResponse
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf

class OnSboKeySetResponseHandler(private val handle: HttpRequestHandle, private val ignoreUnknownKeys: Boolean) : (HttpResponse) -> Unit {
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
            val json = Json { this.ignoreUnknownKeys = this@OnSboKeySetResponseHandler.ignoreUnknownKeys }
            val parsed = json.decodeFromString<CloudStatusResponse>(JSONString)

            // An unsuccessful status or a null slot ends the handler quietly. Nothing is
            // remembered or scheduled, and handle.fail is not called.
            if (!parsed.success) return

            val slot = CloudSync.pickSlot(parsed.slots) ?: return
            CloudSync.remember(slot)

            SBOKotlin.mc.schedule(OnSboKeySetRunnable)
        }
        catch (exception: Exception) {
            // Only HTTP errors, empty bodies and decode exceptions reach handle.fail.
            handle.fail(exception)
        }
    }
}
