package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

/** One constant of an enum; stored by its lowercase id. */
class OptionEntry<E : Enum<E>> @PublishedApi internal constructor(
    id: String,
    default: E,
    name: String,
    description: String,
    enumClass: Class<E>,
) : ConfigEntry<E>(id, default, name, description) {
    val constants: List<E> = enumClass.enumConstants.toList()

    /** The constant marked [OffOption], if any. */
    val off: E? = constants.firstOrNull { it.isOff }

    // The last value that was not off, so switching back on restores it.
    private var lastOn: E = default.takeUnless { it.isOff } ?: constants.first { !it.isOff }

    /** Switches between the off constant and the last value that was on. */
    fun switchTo(on: Boolean) {
        if (!value.isOff) lastOn = value
        set(if (on) lastOn else off ?: return)
    }

    override fun toJson() = JsonPrimitive(value.id)

    override fun parse(json: JsonElement): E? =
        (json as? JsonPrimitive)?.takeIf { it.isString }?.asString?.let { constants.byId(it) }

    override fun typeComments() = listOf("Valid Values: ${constants.joinToString { it.id }}")
}
