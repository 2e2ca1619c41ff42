package net.selvotec.mod.config

import kotlin.reflect.KProperty0

open class TypeBuilder internal constructor(val id: String) {
    /**
     * Falls back to the id when no display name is set.
     */
    var name: String = id
    var description: String = ""

    /** Version the feature was added in, or null. */
    var since: String? = null

    /**
     * Each depends call appends one Requirement, so repeated calls add up instead of replacing
     * earlier ones.
     */
    internal var requirements: List<Requirement> = emptyList()

    /** Requires every given setting to be ON. */
    fun depends(vararg settings: KProperty0<Boolean>) = addRequirement(settings.map { on(it) }, any = false)

    /** Requires every given setting to be OFF. */
    fun dependsOff(vararg settings: KProperty0<Boolean>) =
        addRequirement(settings.map { state(it, "off") { v -> !v } }, any = false)

    /** Requires AT LEAST ONE of the given settings to be ON. */
    fun dependsAny(vararg settings: KProperty0<Boolean>) = addRequirement(settings.map { on(it) }, any = true)

    /** Requires every given [Condition]. */
    fun depends(vararg conditions: Condition) = addRequirement(conditions.toList(), any = false)

    /** Requires AT LEAST ONE of the given [Condition]s. */
    fun dependsAny(vararg conditions: Condition) = addRequirement(conditions.toList(), any = true)

    /** Builds a [Condition] on [setting] that holds when [check] accepts its value; [state] names the needed state. */
    fun <T> state(setting: KProperty0<out T>, state: String, check: (T) -> Boolean) =
        Condition(setting, state) { check(it) }

    /** A condition that the Boolean [setting] is on. */
    fun on(setting: KProperty0<Boolean>) = state(setting, state = "") { it }

    /** A condition that the enum [setting] is anything but OFF. */
    fun <E : Enum<E>> notOff(setting: KProperty0<out E>) = state(setting, state = "on") { !it.isOff() }

    /**
     * With any = true one condition is enough; with false all of them must hold.
     */
    private fun addRequirement(conditions: List<Condition>, any: Boolean) {
        // requirements is a read-only List, so += assigns a new list with the added Requirement.
        requirements += Requirement(conditions, any)
    }
}
