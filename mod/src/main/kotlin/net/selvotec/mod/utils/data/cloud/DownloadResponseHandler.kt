/*
 * Handles the HTTP response of a cloud slot download. It checks the status and body, decodes a
 * CloudSlotResponse, then reports the server's error, asks the question CloudSync.verified raises,
 * or remembers the slot and applies it. The auto flag chooses between pausing auto sync and
 * notifying the user. finish runs on each of those three outcomes, but not when the error goes to
 * handle.fail.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.CloudSlotMeta
import net.selvotec.mod.utils.data.CloudSlotResponse
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf

class DownloadResponseHandler(private val handle: HttpRequestHandle, private val ignoreUnknownKeys: Boolean, private val auto: Boolean, private val finish: () -> Unit, private val allowOlder: Boolean, private val allowUnsigned: Boolean, private val from: String): (HttpResponse) -> Unit{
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
            // A new Json is built per response; with ignoreUnknownKeys false, an extra field in
            // the body makes decoding throw, and the catch sends that to handle.fail.
            val json = Json { this.ignoreUnknownKeys = this@DownloadResponseHandler.ignoreUnknownKeys }
            val parsed = json.decodeFromString<CloudSlotResponse>(JSONString)

            if (!parsed.success) {
                if (auto) {
                    CloudSync.pauseAuto("download failed: ${CloudSync.friendly(parsed.error)}")
                }
                else {
                    CloudSync.notify("error", "Download failed: ${CloudSync.friendly(parsed.error)}")
                }
                finish()
                return
            }

            when (val check = CloudSync.verified(parsed.data, allowOlder, allowUnsigned, from)) {
                is CloudSync.Check.Problem -> {
                    // An automatic download marks auto sync paused, and a missing sign key is
                    // flagged, before the question is shown.
                    if (auto) CloudSync.autoPaused = true
                    if (check.needsSignKey) CloudSync.downloadWaitingForSignKey = true
                    CloudSync.ask(check.question.text, check.question.actions)
                    finish()
                    return
                }
                is CloudSync.Check.Ok -> {
                    // Slot size is recorded as the UTF-8 byte length of the downloaded data
                    SBOKotlin.mc.schedule {
                        // The slot is remembered with the downloaded version before apply runs,
                        // and finish comes only after both, inside the scheduled block.
                        CloudSync.remember(CloudSlotMeta(from, parsed.version, parsed.data.toByteArray(Charsets.UTF_8).size, parsed.updatedAt))
                        CloudSync.apply(check.envelope, parsed.version, auto, from)
                        finish()
                    }
                }
            }
        } catch (exception: Exception) {
            handle.fail(exception)
        }
    }
}
