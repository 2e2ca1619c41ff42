package net.selvotec.mod.utils.data.cloud

import com.google.gson.Gson
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.LocalStore

object CloudBase {
    private val store = LocalStore("cloud-base.json")
    private val gson = Gson()

    /** A stored version together with its raw file contents. */
    private class Saved(val version: Int = 0, val files: Map<String, String> = emptyMap())

    /** Remember [files] at [version] for [uuid]. A storage failure is only logged. */
    fun save(uuid: String, version: Int, files: Map<String, String>) {
        try {
            store.set(uuid, gson.toJson(Saved(version, files)))
        } catch (th: Throwable) {
            SBOKotlin.logger.warn("[CloudSync] could not remember the synced data: ${th.message}")
        }
    }

    /** The remembered files, but only when they were recorded at [version] and are not empty. */
    fun load(uuid: String, version: Int): Map<String, String>? {
        // A missing entry, or one that fails to read or parse, gives null. A damaged store
        // therefore acts like an empty one.
        val saved = try {
            store.get(uuid)?.let { gson.fromJson(it, Saved::class.java) }
        } catch (_: Throwable) {
            null
        } ?: return null

        // version 0 never counts as a match.
        return saved.files.takeIf { saved.version == version && version != 0 && it.isNotEmpty() }
    }

    /**
     * A failure here is only logged, so a later load may still find the old files.
     */
    fun clear(uuid: String) {
        try {
            store.set(uuid, null)
        } catch (th: Throwable) {
            SBOKotlin.logger.warn("[CloudSync] could not forget the synced data: ${th.message}")
        }
    }
}
