/*
 * Holds an enum setting that is written to JSON as the constant's name. Both JSON parsing and
 * setName look names up only in constants, and the valid names are listed as a type comment.
 */
package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

class EnumEntry<E : Enum<E>> @PublishedApi internal constructor(
    id: String,
    default: E,
    name: String,
    description: String,
    val constants: List<E>,
) : ConfigEntry<E>(id, default, name, description) {
    override fun toJson(): JsonPrimitive = JsonPrimitive(value.name)

    override fun parse(json: JsonElement): E? {
        if (json !is JsonPrimitive || !json.isString) return null
        // Matching is exact and case-sensitive, so a name missing from constants gives null.
        return constants.firstOrNull { it.name == json.asString }
    }

    fun setName(name: String) {
        // An unknown name is ignored and the current value is kept.
        val e = constants.firstOrNull { it.name == name } ?: return
        set(e)
    }

    override fun typeComments(): List<String> {
        return listOf("Valid Values: ${constants.joinToString { it.name }}")
    }
}
