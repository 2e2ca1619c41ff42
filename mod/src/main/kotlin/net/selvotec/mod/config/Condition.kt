/*
 * Tests a predicate against the config entry behind a property, and treats a property with no
 * entry as met.
 */
package net.selvotec.mod.config

import kotlin.reflect.KProperty0

class Condition(private val property: KProperty0<*>, val state: String, private val check: (Any?) -> Boolean) {
    private var resolved: ConfigEntry<*>? = null

    /**
     * Caches an entry only once found; a null lookup is retried on every access.
     */
    val entry: ConfigEntry<*>? get() = resolved ?: property.configEntry()?.also { resolved = it }

    fun isMet(ignoreMasterToggle: Boolean): Boolean {
        val entry = entry ?: return true
        return check(if (ignoreMasterToggle) entry.valueIgnoringMasterToggle() else entry.get())
    }
}
