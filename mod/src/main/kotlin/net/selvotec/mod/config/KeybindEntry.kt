package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.mojang.blaze3d.platform.InputConstants

class KeybindEntry(
	id: String,
	defaultValue: String,
	name: String,
	description: String,
	val menuOnly: Boolean,
) : ConfigEntry<String>(id, defaultValue, name, description, null) {
	companion object {
		/**
		 * Key name reported while the bind is inactive.
		 */
		val UNBOUND: String = InputConstants.UNKNOWN.name

		// Names the game cannot resolve fall back to the unknown key.
		fun keyOf(name: String): InputConstants.Key =
			runCatching { InputConstants.getKey(name) }.getOrDefault(InputConstants.UNKNOWN)
	}

	/**
	 * Reports no conflicts until another function is assigned.
	 */
	var conflicts: () -> List<String> = { emptyList() }

	/** The bind the game gives this entry: unbound while its sub is disabled or its requirements are unmet. */
	override val effectiveValue: String get() =
		if (sub?.enabled == false || !requirementsMet()) UNBOUND else value

	/**
	 * Saves the chosen key, not effectiveValue, so a disabled bind keeps its key.
	 */
	override fun toJson() = JsonPrimitive(value)
	/**
	 * Only a JSON string is accepted; any other element yields null.
	 */
	override fun parse(json: JsonElement) = (json as? JsonPrimitive)?.takeIf { it.isString }?.asString
}
