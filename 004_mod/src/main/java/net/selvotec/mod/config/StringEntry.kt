/*
 * Holds one text setting, written as a JSON string and read back only from a JSON string
 * primitive.
 */
package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

class StringEntry(id: String, string: String, name: String, description: String) :
    ConfigEntry<String>(id, string, name, description) {
    override fun toJson() = JsonPrimitive(value)
    /**
     * Numbers or booleans give null instead of being turned into text.
     */
    override fun parse(json: JsonElement) = (json as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString
}
