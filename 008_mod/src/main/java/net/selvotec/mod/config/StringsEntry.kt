/*
 * Defines a string-array setting that compares values by content and reads and writes them as a
 * JSON array of strings.
 */
package net.selvotec.mod.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

class StringsEntry(
    id: String, default: Array<String>, name: String, description: String, val template: String? = null,
) : ConfigEntry<Array<String>>(id, default, name, description, validate = null) {
    override fun same(a: Array<String>, b: Array<String>) = a.contentEquals(b)
    override fun toJson(): JsonArray = JsonArray().apply { value.forEach { add(it) } }
    /**
     * Items that are not strings are dropped, so ["a", 1] parses to ["a"]; anything but a JSON
     * array gives null.
     */
    override fun parse(json: JsonElement): Array<String>? =
        (json as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.asString }?.toTypedArray()
}
