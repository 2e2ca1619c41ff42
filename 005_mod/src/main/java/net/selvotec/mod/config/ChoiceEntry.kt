/*
 * Holds a string setting whose options come from a supplier, saved to JSON as a string.
 */
package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

class ChoiceEntry(
    id: String, default: String, name: String, description: String,
    val options: () -> List<Choice>,
) : ConfigEntry<String>(id, default, name, description) {
    override fun toJson(): JsonPrimitive = JsonPrimitive(value)

    /**
     * Numbers, booleans and non-primitives parse to null.
     */
    override fun parse(json: JsonElement): String? =
        (json as? JsonPrimitive)?.takeIf { it.isString }?.asString
}
