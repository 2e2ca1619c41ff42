/*
 * Rereads the whole file on each get and rewrites it on each set, so no value is held in memory.
 */
package net.selvotec.mod.utils.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import net.selvotec.mod.SBOKotlin

/** A small JSON file of key → text in the account folder. */
class LocalStore(private val fileName: String) {
    private val file get() = SboFolder.account.resolve(fileName)

    private fun read(): JsonObject = try {
        if (Files.exists(file)) JsonParser.parseString(Files.readString(file)).asJsonObject else JsonObject()
    } catch (e: Exception) {
        // A missing, unreadable or non-object file reads as empty, and the next set replaces it
        // with only that key.
        SBOKotlin.logger.error("[sbo] Could not read $fileName, it starts empty", e)
        JsonObject()
    }

    /**
     * Objects, arrays and JSON null read as null.
     */
    @Synchronized
    operator fun get(key: String): String? = read().get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** null removes the key. */
    @Synchronized
    operator fun set(key: String, value: String?) {
        val all = read()
        if (value == null) all.remove(key) else all.addProperty(key, value)
        DataManager.write(file, Gson().toJson(all))
    }
}
