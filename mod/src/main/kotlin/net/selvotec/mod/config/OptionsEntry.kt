/*
 * Holds a set of enum constants, written as a JSON array of their ids and rebuilt as an EnumSet.
 * Parsing ignores case; setNames needs exact names.
 */
package net.selvotec.mod.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.util.EnumSet

class OptionsEntry<E : Enum<E>> @PublishedApi internal constructor(
    id: String,
    default: Set<E>,
    name: String,
    description: String,
    private val enumClass: Class<E>,
) : ConfigEntry<Set<E>>(id, default, name, description) {
    val constants = enumClass.enumConstants.toList()

    override fun toJson() = JsonArray().also { array -> value.forEach { array.add(it.id) } }

    /**
     * Non-string items and unknown names are dropped, so ["red", 5, "nope"] gives {RED} when RED
     * exists; a non-array gives null.
     */
    override fun parse(json: JsonElement) = (json as? JsonArray)?.mapNotNull {
        (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString?.uppercase()
    }?.toHashSet()?.let { names -> constants.filterTo(EnumSet.noneOf(enumClass)) { it.name.uppercase() in names } }

    /**
     * Names not found are skipped, and the filtered set is passed to set.
     */
    fun setNames(names: Collection<String>) = names.toHashSet().let { nameSet ->
        set(constants.filterTo(EnumSet.noneOf(enumClass)) { it.name in nameSet })
    }

    override fun typeComments() = listOf("Valid Values: ${constants.joinToString { it.id }}")
}
