package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

/**
 * One of several string choices provided by [options]; the selected choice is stored as a string.
 */
class ChoiceEntry(id: String, defaultValue: String, name: String, description: String, val options: () -> List<Choice>) : ConfigEntry<String>(id, defaultValue, name, description) {

    override fun toJson(): JsonPrimitive {
        return JsonPrimitive(value)
    }

    override fun parse(json: JsonElement): String? {
        // Booleans, numbers and non-primitive elements give null, even if their text matches a
        // choice.
        return (json as? JsonPrimitive)?.takeIf { it.isString }?.asString
    }
}
