/*
 * Handles the HTTP response to a download of the cloud slot and applies it locally. The decoded
 * CloudSlotResponse is checked by CloudSync.verified using the caller's allowOlder and
 * allowUnsigned flags. A server error pauses automatic sync when auto is set and notifies the user
 * otherwise. A Problem raises a question with its actions, and an Ok envelope is remembered as
 * slot metadata and then applied on the client thread, with finish called on each of these three
 * paths.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.CloudSlotMeta
import net.selvotec.mod.utils.data.CloudSlotResponse
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf
import kotlin.NoWhenBranchMatchedException

class CloudSyncDownloadInlinedToJsonClosure(
    val handle: HttpRequestHandle,
    val ignoreUnknownKeys: Boolean,
    val auto: Boolean,
    val finish: () -> Unit,
    val allowOlder: Boolean,
    val allowUnsigned: Boolean
) : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        if (response.isSuccessful) {
            val json = response.body?.string()
            if (!json.isNullOrBlank()) {
                try {
                    val jsonParser = Json {
                        this.ignoreUnknownKeys = this@CloudSyncDownloadInlinedToJsonClosure.ignoreUnknownKeys
                    }
                    val data = jsonParser.decodeFromString<CloudSlotResponse>(json)
                    if (!data.success) {
                        if (this.auto) {
                            CloudSync.pauseAuto("download failed: ${CloudSync.friendly(data.error)}")
                        } else {
                            CloudSync.notify("error", "Download failed: ${CloudSync.friendly(data.error)}")
                        }
                        this.finish()
                    } else {
                        val check = CloudSync.verified(data.data, this.allowOlder, this.allowUnsigned)
                        if (check is CloudSync.Check.Problem) {
                            if (this.auto) CloudSync.autoPaused = true
                            // downloadWaitingForSignKey is set only when the problem reports
                            // needsSignKey, and this class clears neither this flag nor
                            // autoPaused.
                            if (check.needsSignKey) CloudSync.downloadWaitingForSignKey = true
                            CloudSync.ask(check.question.text, *check.question.actions.toTypedArray())
                            this.finish()
                        } else {
                            // A Check that is neither Problem nor Ok throws
                            // NoWhenBranchMatchedException, which the catch below passes to
                            // handle.fail.
                            val okCheck = check as? CloudSync.Check.Ok ?: throw NoWhenBranchMatchedException()
                            SBOKotlin.mc.schedule {
                                // The stored size is the UTF-8 byte length of the payload, not its
                                // character count: three characters, one of them two bytes long,
                                // give 4. The metadata is remembered before apply runs.
                                CloudSync.remember(CloudSlotMeta("sbo", data.version, data.data.toByteArray(Charsets.UTF_8).size, data.updatedAt))
                                CloudSync.apply(okCheck.envelope, data.version, this.auto)
                                this.finish()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Errors thrown inside the scheduled block run later on the client thread and
                    // are not caught here.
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
