/*
 * Turns a cloud slot response into a CloudSync.CompareResult for callback. Decoding and
 * CloudSync.verified run on the calling thread, and a failed server result or a verification
 * Problem is delivered as Failed. For an Ok check, CloudSync.worker reads the local files, records
 * their changes and builds profile views of local, cloud and optional base data. It then passes
 * those views to CloudDiff.compare. Every callback call is scheduled through SBOKotlin.mc, while
 * HTTP, empty-body and parse errors go to request.fail instead.
 */
package net.selvotec.mod.utils.data.cloud

import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.data.CloudSlotResponse
import net.selvotec.mod.utils.data.ProfileData
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf

/**
 * Parses and verifies the cloud slot, diffs it against the local files on the worker
 * and hands the result to the callback on the render thread.
 */
class CompareResponseHandler(
    private val request: HttpRequestHandle,
    private val ignoreUnknownKeys: Boolean,
    private val from: String,
    private val callback: (CloudSync.CompareResult) -> Unit,
    private val decide: Boolean,
) : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        if (!response.isSuccessful) {
            request.fail(response.httpErrorOf())
            return
        }

        val body = response.body?.string()
        if (body.isNullOrBlank()) {
            request.fail(Exception("Cannot parse JSON: Response body was empty."))
            return
        }

        try {
            val jsonParser = Json { ignoreUnknownKeys = this@CompareResponseHandler.ignoreUnknownKeys }
            val parsed = jsonParser.decodeFromString<CloudSlotResponse>(body)
            // A decoded but unsuccessful response is not a request failure; it reaches the
            // callback as Failed.
            if (!parsed.success) {
                SBOKotlin.mc.schedule {
                    callback(CloudSync.CompareResult.Failed(CloudSync.friendly(parsed.error)))
                }
                return
            }

            // Any result other than Problem is cast to Ok below; if that cast throws, the catch
            // fails the request.
            val check = CloudSync.verified(parsed.data, true, true, from)
            if (check is CloudSync.Check.Problem) {
                SBOKotlin.mc.schedule {
                    callback(CloudSync.CompareResult.Failed(check.question.text))
                }
                return
            }

            check as CloudSync.Check.Ok
            // The try does not cover this task; apart from collectFiles, errors thrown in it reach
            // neither request.fail nor the callback.
            CloudSync.worker.execute {
                val uuid = Player.accountUuid()
                val (cloud, cloudTimes) = CloudSync.splitTimes(check.envelope.files)
                // A base snapshot is loaded only when the compared slot equals the synced slot,
                // keyed by account uuid and the stored state version; for any other slot the diff
                // gets null as base.
                val base = if (from == CloudSync.syncedSlot()) CloudBase.load(uuid, CloudSync.state().version) else null
                // A read failure is delivered as Failed and ends the task before changes are
                // tracked.
                val local = runCatching { CloudSync.collectFiles() }.getOrElse { error ->
                    SBOKotlin.mc.schedule { callback(CloudSync.CompareResult.Failed("Could not read your SBO settings and data: ${error.message}")) }
                    return@execute
                }
                // trackChanges runs before CloudChanges.times is read for the same uuid, so the
                // local times are taken after these files were tracked.
                CloudSync.trackChanges(uuid, local)
                val times = CloudTimes(CloudChanges.times(uuid), cloudTimes)
                val profile = ProfileData.current
                // The cloud and base views are also given local, the local view is not; decide is
                // passed through unchanged.
                val diff = CloudDiff.compare(
                    CloudProfiles.view(local, profile),
                    CloudProfiles.view(cloud, profile, local),
                    base?.let { CloudProfiles.view(it, profile, local) },
                    times,
                    decide,
                )
                val ready = CloudSync.CompareResult.Ready(
                    diff, local, cloud, parsed.version, check.envelope.counter, check.unsigned, base, times,
                )
                SBOKotlin.mc.schedule { callback(ready) }
            }
        } catch (e: Exception) {
            request.fail(e)
        }
    }
}
