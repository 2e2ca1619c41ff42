/*
 * Handles the response that fetches an earlier cloud save and stores its data as a local backup
 * file. The body is decoded into a CloudSlotResponse. A file is written only when that response
 * reports success and has non-empty data. HTTP errors, blank bodies and decode errors are passed
 * to request.fail; problems writing the file never are.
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
 * Copies the old cloud save to backupDir as CloudSaveOld_timestamp.json.
 *
 * A failed copy is only logged; it does not fail the request.
 */
class BackupOldSaveHandler(
    private val request: HttpRequestHandle,
    private val ignoreUnknownKeys: Boolean,
) : (HttpResponse) -> Unit {
    override fun invoke(response: HttpResponse) {
        if (!response.isSuccessful) {
            request.fail(response.httpErrorOf())
            return
        }

        val body = response.body?.string()
        // A null body and a body of only whitespace are both treated as empty, so decoding is
        // never attempted on them.
        if (body.isNullOrBlank()) {
            request.fail(Exception("Cannot parse JSON: Response body was empty."))
            return
        }

        try {
            // A parser is built for each response; when ignoreUnknownKeys is false, any field that
            // CloudSlotResponse lacks makes decoding throw, and the catch below fails the request.
            val jsonParser = Json { ignoreUnknownKeys = this@BackupOldSaveHandler.ignoreUnknownKeys }
            val old = jsonParser.decodeFromString<CloudSlotResponse>(body)
            // A reported failure or empty data writes nothing and raises no error.
            if (old.success && old.data.isNotEmpty()) {
                runCatching {
                    val file = File(
                        DataManager.backupDir(),
                        "CloudSaveOld_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.json",
                    )
                    // The name is stamped to the second, so two copies made in the same second,
                    // e.g. both at 20240101_120000, share a file and the second write overwrites
                    // the first.
                    file.parentFile.mkdirs()
                    file.writeText(old.data)
                }.exceptionOrNull()?.let { error -> SBOKotlin.logger.warn("[CloudSync] copy of the old save failed: ${error.message}") }
            }
        } catch (e: Exception) {
            request.fail(e)
        }
    }
}
