/*
 * Handles the response that fetches the current cloud slot ahead of deleting it. Decoding runs on
 * the calling thread. Everything after that runs in a task scheduled through SBOKotlin.mc. That
 * task clears CloudSync.busy, writes the slot data to a timestamped backup file and only then
 * calls CloudSync.delete. If the server reports failure, the data is empty or the write throws, it
 * calls CloudSync.changed and posts an error notice instead.
 */
package net.selvotec.mod.utils.data.cloud

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.CloudSlotResponse
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.http.HttpRequestHandle
import net.selvotec.mod.utils.http.HttpResponse
import net.selvotec.mod.utils.http.httpErrorOf

/**
 * Copies the cloud save to backupDir as CloudSave_timestamp.json, then deletes the cloud slot.
 * No copy, no delete.
 */
class BackupSlotDeleteHandler(
    private val request: HttpRequestHandle,
    private val ignoreUnknownKeys: Boolean,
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

        // Only decoding and scheduling are inside this try; an exception thrown later inside the
        // scheduled task does not reach request.fail.
        try {
            val jsonParser = Json { ignoreUnknownKeys = this@BackupSlotDeleteHandler.ignoreUnknownKeys }
            val parsed = jsonParser.decodeFromString<CloudSlotResponse>(body)
            // File and state work run on the render thread.
            SBOKotlin.mc.schedule {
                // busy is cleared before any branch is taken, so it is null on the delete path and
                // on both error paths.
                CloudSync.busy = null
                // Copy first, then delete: without a written copy the cloud save stays.
                if (parsed.success && parsed.data.isNotEmpty()) {
                    // runCatching sends any error from mkdirs or writeText to getOrElse; on
                    // success it yields the written File, which is used in the log line.
                    val copy = runCatching {
                        val file = File(
                            DataManager.backupDir(),
                            "CloudSave_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.json",
                        )
                        file.parentFile.mkdirs()
                        file.writeText(parsed.data)
                        file
                    }.getOrElse { error ->
                        CloudSync.changed()
                        CloudSync.notify("error", "Your cloud save was not deleted, SBO could not save a copy first: ${error.message}")
                        // return@schedule leaves only the scheduled lambda, so CloudSync.delete
                        // below is skipped.
                        return@schedule
                    }
                    SBOKotlin.logger.info("[CloudSync] copy of the cloud save in ${copy.path}")
                    CloudSync.delete()
                } else {
                    CloudSync.changed()
                    // A server failure and a successful response with empty data both end up here
                    // with the same notice; the reason text comes from CloudSync.friendly applied
                    // to parsed.error.
                    CloudSync.notify("error", "Your cloud save was not deleted, SBO could not save a copy first: ${CloudSync.friendly(parsed.error)}")
                }
            }
        } catch (e: Exception) {
            request.fail(e)
        }
    }
}
