/*
 * Groups config entries under a section whose enabled flag can change only when the title is
 * non-empty.
 */
package net.selvotec.mod.config

class Sub(val title: String, val description: String, val condition: () -> Boolean) : ConfigElement {
    var enabled = true
        set(value) = field.takeIf { it != value && toggleable }?.let { notifyChanges(entries, true) { field = value } } ?: Unit

    val toggleable get() = title.isNotEmpty()

    internal val entries = mutableListOf<ConfigEntry<*>>()
}
