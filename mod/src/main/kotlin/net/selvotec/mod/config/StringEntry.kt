/*
 * A config entry that holds one string and is written as a JSON string primitive.
 */
package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

class StringEntry(
    id: String,
    default: String,
    name: String,
    description: String
) : ConfigEntry<String>(id, default, name, description) {
    override fun toJson(): JsonPrimitive = JsonPrimitive(value)

    /**
     * Numbers, booleans, arrays and objects give null instead of being turned into text.
     */
    override fun parse(json: JsonElement): String? = (json as? JsonPrimitive)?.takeIf { it.isString }?.asString
}
