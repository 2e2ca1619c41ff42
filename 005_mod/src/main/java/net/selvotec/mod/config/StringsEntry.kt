/*
 * A config entry that holds a list of strings and is stored as a JSON array of strings.
 */
package net.selvotec.mod.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

class StringsEntry(
    id: String,
    default: Array<String>,
    name: String,
    description: String
) : ConfigEntry<Array<String>>(id, default, name, description) {
    override fun same(a: Array<String>, b: Array<String>): Boolean = a.contentEquals(b)

    override fun toJson(): JsonArray = JsonArray().also { json ->
        value.forEach(json::add)
    }

    override fun parse(json: JsonElement): Array<String>? {
        if (json !is JsonArray) return null
        // Numbers, booleans and nested values are skipped, not rejected; only input that is not an
        // array returns null.
        return json.mapNotNull {
            (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.asString
        }.toTypedArray()
    }
}
