package net.selvotec.mod.config

class Sub internal constructor(val title: String, val description: String, val condition: () -> Boolean) :
    ConfigElement {
    internal val entries = mutableListOf<ConfigEntry<*>>()
    private var enabledValue = true

    /**
     * An empty title makes the group untoggleable, so the enabled setter ignores writes.
     */
    val toggleable: Boolean get() = title.isNotEmpty()

    /** Only changes when [toggleable]; the change is applied through [notifyChanges] on this group's entries. */
    var enabled: Boolean
        get() = enabledValue
        set(value) {
            // Skips writes that change nothing and untoggleable groups, so notifyChanges runs only
            // on a real change.
            if (enabledValue == value || !toggleable) return
            notifyChanges(entries, enabled = true) { enabledValue = value }
        }
}
