/*
 * Collects display text and enable requirements for a config type: each depends call turns boolean
 * properties or given conditions into one Requirement, flagged all-of or any-of, and appends it to
 * requirements.
 */
package net.selvotec.mod.config

import kotlin.reflect.KProperty0

open class TypeBuilder(val id: String) {

    var name: String = id
    var description: String = ""
    /**
     * Reassigned to a new list on every append, so each call adds one entry and earlier entries
     * stay.
     */
    internal var requirements: List<Requirement> = emptyList()

    fun depends(vararg settings: KProperty0<Boolean>) {
        addRequirement(settings.map { on(it) }, any = false)
    }

    fun dependsOff(vararg settings: KProperty0<Boolean>) {
        addRequirement(settings.map { setting -> state(setting, "off") { v -> !v } }, any = false)
    }

    fun dependsAny(vararg settings: KProperty0<Boolean>) {
        addRequirement(settings.map { on(it) }, any = true)
    }

    fun depends(vararg conditions: Condition) {
        addRequirement(conditions.toList(), any = false)
    }

    fun dependsAny(vararg conditions: Condition) {
        addRequirement(conditions.toList(), any = true)
    }

    fun <T> state(setting: KProperty0<T>, state: String, check: (T) -> Boolean): Condition =
        Condition(setting, state) { check(it) }

    /**
     * An empty state label marks a plain on-check, while dependsOff labels its conditions off.
     */
    fun on(setting: KProperty0<Boolean>): Condition = state(setting, "") { it }

    private fun addRequirement(conditions: List<Condition>, any: Boolean) {
        requirements = requirements + Requirement(conditions, any)
    }
}
