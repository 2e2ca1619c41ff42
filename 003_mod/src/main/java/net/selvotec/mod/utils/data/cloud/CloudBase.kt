package net.selvotec.mod.utils.data.cloud

import com.google.gson.Gson
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.LocalStore

/**
 * The version of the synced data this PC last synced, with a copy of its
 * files, kept per account.
 */
object CloudBase {

    private class Saved(val version: Int = 0, val files: Map<String, String> = emptyMap())

    private val store = LocalStore("cloud-base.json")
    private val gson = Gson()

    fun save(uuid: String, version: Int, files: Map<String, String>) {
        try {
            // Failures are only logged; the caller goes on as if the copy had been saved.
            store[uuid] = gson.toJson(Saved(version, files))
        } catch (e: Throwable) {
            SBOKotlin.logger.warn("[CloudSync] could not remember the synced data: ${e.message}")
        }
    }

    /** The remembered files - only when they were saved for this version. */
    fun load(uuid: String, version: Int): Map<String, String>? {
        val saved = try {
            // A missing entry returns null before parsing. Unreadable JSON also becomes null
            // instead of throwing.
            gson.fromJson(store[uuid] ?: return null, Saved::class.java)
        } catch (e: Throwable) {
            null
        } ?: return null
        // Version 0 is the default for a missing or incomplete entry, so it never matches. An
        // empty copy also counts as no base.
        return if (saved.version == version && version != 0 && saved.files.isNotEmpty()) saved.files
        else null
    }

    fun clear(uuid: String) {
        try {
            store[uuid] = null
        } catch (e: Throwable) {
            SBOKotlin.logger.warn("[CloudSync] could not forget the synced data: ${e.message}")
        }
    }
}
