package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import kotlin.reflect.KProperty

/**
 * A boolean toggle.
 *
 * Performs three-state lazy caching of its "effective value" — whether the feature is actually
 * active, i.e. its own value AND its sub AND all of its requirements hold. The value is only cached
 * while [linked] is set, and [invalidate] clears the cache.
 */
@Suppress("LeakingThis", "NOTHING_TO_INLINE")
class BooleanEntry(id: String, defaultValue: Boolean, name: String, description: String) : ConfigEntry<Boolean>(id, defaultValue, name, description) {

    // If > 0, the value of the option. 0 = unknown, 1 = disabled, 2 = enabled
    @JvmField
    @Volatile
    internal var cache: Int = UNKNOWN

    // If true, this entry should be cached, and cleared if the requirement values change.
    internal var linked = false

    // Whether this boolean should be inverted based on the master toggle
    internal var inverted = false

    internal inline operator fun getValue(thisRef: EntriesBuilder, property: KProperty<*>): Boolean {
        return readEffectiveValue()
    }

    override val effectiveValue: Boolean get() = readEffectiveValue()

    private inline fun readEffectiveValue(): Boolean {
        val cached = cache
        // Any value other than UNKNOWN was stored by a linked computation, so ON maps to true and
        // OFF to false without recomputing.
        if (cached != UNKNOWN) return cached == ON

        return computeEffectiveValue()
    }

    internal fun computeEffectiveValue(): Boolean {
        val result = if (disabledByMasterToggle) {
            // While the master toggle disables this entry, the result is just `inverted`, whatever
            // the entry's own value, sub or requirements are.
            inverted
        } else {
            // A null sub passes, because only an explicit false from `enabled` fails this check.
            value && sub?.enabled != false && requirementsMet(false)
        }

        // Unlinked entries never store a result, so every read recomputes.
        if (linked) {
            cache = if (result) ON else OFF
        }

        return result
    }

    override fun valueIgnoringMasterToggle(): Boolean {
        // Uses the same checks as the normal path but skips the master toggle, and never touches
        // the cache.
        return value && sub?.enabled != false && requirementsMet(true)
    }

    override fun invalidate() {
        cache = UNKNOWN
    }

    override fun toJson(): JsonPrimitive {
        return JsonPrimitive(value)
    }

    override fun parse(json: JsonElement): Boolean? {
        // Numbers, strings and non-primitive elements give null.
        return (json as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean
    }

    private companion object {
        const val UNKNOWN = 0
        const val ON = 2
        const val OFF = 1
    }
}
