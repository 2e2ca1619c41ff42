/*
 * A titled or untitled group of config entries, shown according to a condition and with an on/off
 * switch that only titled groups can use.
 */
package net.selvotec.mod.config

class Sub internal constructor(
    val title: String,
    val description: String,
    val condition: () -> Boolean
) : ConfigElement {
    val toggleable: Boolean get() = title.isNotEmpty()

    var enabled = true
        set(value) {
            // Untitled groups ignore any change to enabled.
            if (field == value || !toggleable) return

            // The new value is assigned inside notifyChanges on the group's entries.
            entries.notifyChanges(true) {
                field = value
            }
        }

    internal val entries = mutableListOf<ConfigEntry<*>>()
}
