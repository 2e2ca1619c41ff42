/*
 * Holds a list of strings as a JSON array, compared by content.
 */
package net.selvotec.mod.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.util.Arrays

class StringsEntry(id: String, strings: Array<String>, name: String, description: String, val template: String? = null) :
    ConfigEntry<Array<String>>(id, strings, name, description) {
    /**
     * Arrays compare by identity with ==, so contents are compared here instead.
     */
    override fun same(firstValue: Array<String>, secondValue: Array<String>) = Arrays.equals(firstValue, secondValue)

    override fun toJson() = JsonArray().also { array -> value.forEach(array::add) }

    /**
     * Non-string items are dropped, so ["a", 1] parses to ["a"]; a value that is not an array
     * gives null.
     */
    override fun parse(json: JsonElement): Array<String>? = (json as? JsonArray)?.mapNotNull {
        (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString
    }?.toTypedArray()
}
