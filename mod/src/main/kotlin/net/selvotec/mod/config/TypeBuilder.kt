/*
 * Collects a setting's display metadata and its dependency requirements while the setting is
 * declared. Each depends, dependsOff or dependsAny call turns boolean properties or ready-made
 * Conditions into one Requirement, with any set only for the dependsAny forms. Conditions come
 * from state, which pairs a property with a state label and a predicate; on and notOff are fixed
 * forms of it.
 */
package net.selvotec.mod.config

import kotlin.reflect.KProperty0

/**
 * Builder for a setting, holding the metadata common to all setting types.
 */
open class TypeBuilder(val id: String) {
  var name = id
  var description = ""
  var since: String? = null
  var warning: String? = null
  var caution: String? = null
  var inverted = false

  /**
   * Replaced by a new list on each call rather than mutated, so Requirements keep the order of the
   * calls.
   */
  internal var requirements = listOf<Requirement>()

  fun depends(vararg settings: KProperty0<Boolean>) = addRequirement(settings.map { on(it) }, false)

  /**
   * Labels each condition "off", which matches while the boolean is false.
   */
  fun dependsOff(vararg settings: KProperty0<Boolean>) =
    addRequirement(settings.map { state(it, "off") { v -> !v } }, false)

  fun dependsAny(vararg settings: KProperty0<Boolean>) = addRequirement(settings.map { on(it) }, true)

  fun depends(vararg conditions: Condition) = addRequirement(conditions.toList(), false)
  fun dependsAny(vararg conditions: Condition) = addRequirement(conditions.toList(), true)

  /**
   * The lambda casts the value to T without a runtime check, since the predicate's type comes only
   * from this call.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> state(setting: KProperty0<T>, state: String, check: (T) -> Boolean) =
    Condition(setting, state) { check(it as T) }

  /** Condition matching a boolean setting that is enabled. */
  fun on(setting: KProperty0<Boolean>) = state(setting, "") { it }

  /** Condition matching an option setting that is not the disabled state. */
  fun <E : Enum<E>> notOff(setting: KProperty0<E>) = state(setting, "on") { !it.isOff }

  /**
   * JvmName keeps these extensions' JVM signatures apart from the member functions with the same
   * name and parameters.
   */
  @JvmName("onOf") fun KProperty0<Boolean>.on() = on(this)
  @JvmName("notOffOf") fun <E : Enum<E>> KProperty0<E>.notOff() = notOff(this)
  @JvmName("stateOf") fun <T> KProperty0<T>.state(state: String, check: (T) -> Boolean) = state(this, state, check)

  private fun addRequirement(conditions: List<Condition>, any: Boolean) {
    requirements = requirements + Requirement(conditions, any)
  }
}
