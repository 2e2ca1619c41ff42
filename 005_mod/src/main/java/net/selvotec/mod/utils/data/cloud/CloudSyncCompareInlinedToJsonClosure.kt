/*
 * Handles the HTTP response to a comparison between the cloud slot and the local files. A
 * successful body is decoded as a CloudSlotResponse and checked with CloudSync.verified. An Ok
 * envelope leads to collecting the local files on CloudSync.worker and diffing them against the
 * cloud files with CloudDiff.compare. Failures from the server or the check, and the worker's
 * result, reach the callback as Failed or Ready through SBOKotlin.mc.schedule, while HTTP errors,
 * empty bodies and decoding errors go to handle.fail instead.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.CloudSlotResponse
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf

class CloudSyncCompareInlinedToJsonClosure(
    val handle: HttpRequestHandle,
    val ignoreUnknownKeys: Boolean,
    val callback: ((CloudSync.CompareResult) -> Unit)
) : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        if (response.isSuccessful) {
            val json = response.body?.string()
            if (!json.isNullOrBlank()) {
                try {
                    // A parser is built for each response so that the caller's ignoreUnknownKeys
                    // choice applies; when it is false, an unexpected field makes decoding throw,
                    // and the catch below routes that to handle.fail.
                    val jsonParser = Json {
                        this.ignoreUnknownKeys = this@CloudSyncCompareInlinedToJsonClosure.ignoreUnknownKeys
                    }
                    val data = jsonParser.decodeFromString<CloudSlotResponse>(json)
                    if (!data.success) {
                        SBOKotlin.mc.schedule {
                            this.callback.invoke(CloudSync.CompareResult.Failed(CloudSync.friendly(data.error)))
                        }
                    } else {
                        // Both flags are passed as true here, and a Problem result becomes a
                        // Failed that carries its question text, with no prompt shown.
                        val check = CloudSync.verified(data.data, true, true)
                        if (check is CloudSync.Check.Problem) {
                            SBOKotlin.mc.schedule {
                                this.callback.invoke(CloudSync.CompareResult.Failed(check.question.text))
                            }
                        } else {
                            // If verified returns any other Check subtype, this cast throws
                            // ClassCastException, which the catch below hands to handle.fail.
                            check as CloudSync.Check.Ok
                            // Reading local files happens off the client thread; the result is handed back to it.
                            CloudSync.worker.execute {
                                val cloudFiles = check.envelope.files
                                // runCatching turns a failed read of the local files into a Failed
                                // result carrying the exception message, instead of letting the
                                // exception escape the worker thread.
                                val result = runCatching { CloudSync.collectFiles() }
                                var callbackResult: CloudSync.CompareResult
                                val ex = result.exceptionOrNull()
                                if (ex == null) {
                                    val localFiles = result.getOrThrow()
                                    // Ready bundles the diff with both file sets, the server
                                    // version, the envelope counter and the unsigned flag.
                                    callbackResult = CloudSync.CompareResult.Ready(
                                        CloudDiff.compare(localFiles, cloudFiles),
                                        localFiles,
                                        cloudFiles,
                                        data.version,
                                        check.envelope.counter,
                                        check.unsigned
                                    )
                                } else {
                                    callbackResult = CloudSync.CompareResult.Failed("Could not read your SBO settings and data: ${ex.message}")
                                }
                                SBOKotlin.mc.schedule { this.callback.invoke(callbackResult) }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // This catches decoding errors and anything thrown before the worker task is
                    // queued; exceptions inside the worker task happen on another thread and are
                    // not caught here.
                    this.handle.fail(e)
                }
            } else {
                this.handle.fail(Exception("Cannot parse JSON: ${"Response body was empty."}"))
            }
        } else {
            // Unsuccessful HTTP responses are converted by httpErrorOf and reported through the
            // handle, so the callback is not invoked.
            this.handle.fail(httpErrorOf(response))
        }
    }
}
