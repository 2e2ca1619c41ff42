package net.selvotec.mod.config

/**
 * Groups some [entries] of a [Category] under an optional toggle. Dependents
 * are notified when enabled changes through this Sub.
 */
class Sub(val title: String, val description: String, val condition: () -> Boolean) : ConfigElement {
  val toggleable get() = title.isNotEmpty()

  internal val entries = mutableListOf<ConfigEntry<*>>()

  var enabled = true
    set(value) {
      // A Sub with an empty title is not toggleable, so setting enabled on it is ignored.
      if (field == value || !toggleable) return
      // The change is applied through notifyChanges so dependents of these entries are notified.
      notifyChanges(entries) { field = value }
    }
}
