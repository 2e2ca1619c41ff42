/*
 * Collects the name, description, notes and dependency rules for one config setting. Each depends
 * call appends one Requirement holding its conditions, with the any flag set only by the
 * dependsAny variants. Repeated calls therefore stack requirements rather than replace them.
 */
package net.selvotec.mod.config

import kotlin.reflect.KProperty0

open class TypeBuilder(val id: String) {
    var name = id
    var description = ""
    var since: String? = null
    var warning: String? = null
    var caution: String? = null

    internal var requirements = emptyList<Requirement>()

    fun depends(vararg settings: KProperty0<Boolean>) = addRequirement(settings.map(::on), false)
    /**
     * Builds a condition labelled off that holds when the boolean setting is false.
     */
    fun dependsOff(vararg settings: KProperty0<Boolean>) = addRequirement(settings.map { state(it, "off") { on -> !on } }, false)
    fun dependsAny(vararg settings: KProperty0<Boolean>) = addRequirement(settings.map(::on), true)
    fun depends(vararg conditions: Condition) = addRequirement(conditions.toList(), false)
    fun dependsAny(vararg conditions: Condition) = addRequirement(conditions.toList(), true)

    fun <T> state(setting: KProperty0<T>, state: String, check: (T) -> Boolean) = Condition(setting, state, check)
    fun on(setting: KProperty0<Boolean>) = state(setting, "") { it }
    /**
     * Labelled on; holds when isOff reports false for the current constant.
     */
    fun <E : Enum<E>> notOff(setting: KProperty0<E>) = state(setting, "on") { !it.isOff() }

    private fun addRequirement(conditions: List<Condition>, any: Boolean) {
        // Builds a new list rather than changing the old one, so a list read earlier keeps its
        // contents.
        requirements = requirements + Requirement(conditions, any)
    }
}
