/*
 * A config entry that holds a selection of constants from one enum type and writes it to JSON as
 * an array of constant names. Reading turns names back into constants, and anything it cannot
 * match is skipped without error. A typed array has to be built at runtime from enumClass, because
 * the generic element type is erased.
 */
package net.selvotec.mod.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

class SelectEntry<E : Enum<E>> @PublishedApi internal constructor(
    id: String,
    default: Array<E>,
    name: String,
    description: String,
    private val enumClass: Class<E>
) : ConfigEntry<Array<E>>(id, default, name, description) {
    val constants: List<E> = enumClass.enumConstants.toList()

    /**
     * contentEquals compares the arrays element by element; plain == on arrays would compare only
     * references.
     */
    override fun same(a: Array<E>, b: Array<E>): Boolean = a.contentEquals(b)

    override fun toJson(): JsonArray = JsonArray().also { json ->
        value.forEach { json.add(it.name) }
    }

    override fun parse(json: JsonElement): Array<E>? {
        if (json !is JsonArray) return null
        val names = json.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString }
        // The order and any duplicates come from the JSON, and unknown names are dropped, e.g.
        // ["B","X","B"] gives [B, B].
        return arrayOf(names.mapNotNull { n -> constants.find { it.name == n } })
    }

    /**
     * Filtering constants, rather than mapping names, gives declaration order, drops duplicates
     * and ignores unknown names.
     */
    fun setNames(names: Collection<String>) {
        set(arrayOf(constants.filter { it.name in names }))
    }

    // Builds a typed enum array, since the generic element type is erased at runtime
    private fun arrayOf(constants: List<E>): Array<E> {
        @Suppress("UNCHECKED_CAST")
        val array = java.lang.reflect.Array.newInstance(enumClass, constants.size) as Array<E>
        constants.forEachIndexed { index, entry -> array[index] = entry }
        return array
    }

    /**
     * Lists every allowed constant name, in declaration order.
     */
    override fun typeComments(): List<String> = listOf("Valid Values: ${constants.joinToString { it.name }}")
}
