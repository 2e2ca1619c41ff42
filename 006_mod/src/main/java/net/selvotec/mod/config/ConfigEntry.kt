package net.selvotec.mod.config

import com.google.gson.JsonElement
import kotlin.reflect.KProperty

sealed class ConfigEntry<T : Any>(
    val id: String,
    val default: T,
    val name: String,
    val description: String,
) : ConfigElement {
    var value: T = default
        private set
    var onChange: (T, T) -> Unit = { _, _ -> }

    internal var sub: Sub? = null
    internal var masterToggle: BooleanEntry? = null
    var since: ModVersion? = null
        internal set
    var warning: String? = null
        internal set
    var caution: String? = null
        internal set
    var requirements: List<Requirement> = emptyList()
        internal set
    internal val dependents: LinkedHashSet<ConfigEntry<*>> = linkedSetOf()

    /**
     * A null master toggle never disables the entry.
     */
    internal val disabledByMasterToggle: Boolean get() = masterToggle?.value == true

    /**
     * Registers this entry as dependent on each condition target; linked stays false while any
     * target is unresolved.
     */
    internal fun linkRequirements() {
        if (this !is BooleanEntry) return
        var all = true
        for (requirement in requirements) for (condition in requirement.conditions) {
            val target = condition.entry
            if (target != null) target.dependents.add(this) else all = false
        }
        linked = all
        invalidate()
    }

    fun requirementsMet(ignoreMasterToggle: Boolean = false): Boolean = requirements.all { it.isMet(ignoreMasterToggle) }

    internal open val effectiveValue: T get() = value
    internal open fun valueIgnoringMasterToggle(): T = effectiveValue
    internal open fun invalidate() {}

    fun get(): T = effectiveValue
    fun set(newValue: T) {
        notifyChanges(listOf(this)) {
            value = newValue
        }
    }

    /**
     * Snapshots the effective value now; the returned closure fires onChange only if the effective
     * value differs afterwards, per same.
     */
    internal fun captureChange(): () -> Unit {
        val old = effectiveValue
        return {
            val now = effectiveValue
            if (!same(old, now)) onChange(old, now)
        }
    }

    fun reset() = set(default)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = effectiveValue
    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) = set(newValue)

    /**
     * Used by captureChange to decide whether onChange fires.
     */
    internal open fun same(a: T, b: T): Boolean = a == b

    internal abstract fun toJson(): JsonElement
    internal abstract fun parse(json: JsonElement): T?

    internal fun comments(): List<String> = listOfNotNull(description.takeIf { it.isNotEmpty() }) + typeComments()
    internal open fun typeComments(): List<String> = emptyList()
}
