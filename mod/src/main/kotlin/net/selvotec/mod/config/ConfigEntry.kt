/*
 * Defines typed config entries whose setters go through notifyChanges, so a change reaches every
 * entry that depends on it, directly or transitively. Boolean entries register themselves as
 * dependents of the entries that their requirement conditions resolve to. notifyChanges snapshots
 * effective values across that dependency set, applies the change, invalidates each entry, then
 * fires onChange only where the value really differs. Property delegation reads and writes the
 * effective value. Enum helpers skip constants annotated OffOption when cycling and derive
 * lowercase ids and display labels.
 */
package net.selvotec.mod.config

import com.google.gson.JsonElement
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible

sealed class ConfigEntry<T : Any>(
    val id: String,
    val default: T,
    val name: String,
    val description: String,
    val validate: ((T) -> Boolean)? = null,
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

    internal val disabledByMasterToggle: Boolean get() = masterToggle?.value == true

    internal fun linkRequirements() {
        // Only boolean entries register as dependents; for other types, requirements are never
        // linked here.
        if (this !is BooleanEntry) return
        var all = true
        for (requirement in requirements) for (condition in requirement.conditions) {
            val target = condition.entry
            // An unresolved target marks the link as incomplete, while resolved targets are still
            // registered.
            if (target != null) target.dependents.add(this) else all = false
        }
        linked = all
        invalidate()
    }

    fun requirementsMet(ignoreMasterToggle: Boolean = false): Boolean = requirements.all { it.isMet(ignoreMasterToggle) }

    /**
     * Subclasses may derive a value other than the stored one; get, delegation and change
     * detection all read this.
     */
    internal open val effectiveValue: T get() = value
    internal open fun valueIgnoringMasterToggle(): T = effectiveValue
    internal open fun invalidate() {}

    fun get(): T = effectiveValue
    fun set(newValue: T) {
        notifyChanges(listOf(this)) {
            value = newValue
        }
    }

    internal fun captureChange(): () -> Unit {
        // The snapshot is taken before the change; the closure later compares it through same, so
        // onChange fires only on a real difference.
        val old = effectiveValue
        return {
            val now = effectiveValue
            if (!same(old, now)) onChange(old, now)
        }
    }

    fun reset() = set(default)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = effectiveValue
    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) = set(newValue)

    internal open fun same(a: T, b: T): Boolean = a == b

    internal abstract fun toJson(): JsonElement
    internal abstract fun parse(json: JsonElement): T?

    internal fun comments(): List<String> = listOfNotNull(description.takeIf { it.isNotEmpty() }) + typeComments()
    internal open fun typeComments(): List<String> = emptyList()
}

/**
 * Capture a change callback for every dependent, run [change], invalidate them, then notify.
 */
fun notifyChanges(roots: Collection<ConfigEntry<*>>, change: () -> Unit) {
    val watched = LinkedHashSet<ConfigEntry<*>>()
    fun collect(entry: ConfigEntry<*>) {
        // The add check stops cycles and duplicates; setting A, where B requires A, watches A then
        // B.
        if (watched.add(entry)) entry.dependents.forEach(::collect)
    }
    roots.forEach(::collect)

    val callbacks = watched.map { it.captureChange() }
    change()
    // Invalidation runs before the callbacks, so recomputed values are the ones compared.
    watched.forEach { it.invalidate() }
    callbacks.forEach { it() }
}

/** The [ConfigEntry] that [this] delegates to, or null. */
fun KProperty0<*>.configEntry(): ConfigEntry<*>? {
    // This lets getDelegate read private delegated properties; a property without a delegate
    // yields null.
    isAccessible = true
    return getDelegate() as? ConfigEntry<*>
}

// Constants with a body are anonymous subclasses; resolve to the declaring enum class.
private fun getEnumClass(enum: Enum<*>): Class<*> =
    enum.javaClass.let { if (it.isEnum) it else it.superclass }

/**
 * ClassValue computes the annotated constant names once per enum class and caches them.
 */
private val offConstants = object : ClassValue<Set<String>>() {
    override fun computeValue(type: Class<*>): Set<String> =
        type.fields
            .filter { it.isEnumConstant && it.isAnnotationPresent(OffOption::class.java) }
            .mapTo(HashSet()) { it.name }
}

/** Flagged with [OffOption]; [nextOption] skips over it. */
val Enum<*>.isOff: Boolean get() = offConstants[getEnumClass(this)].contains(name)

val Enum<*>.optionLabel: String
    get() {
        val label = (this as? Option)?.label
        if (label != null) return label
        val name = name.lowercase()
        // Without an Option label, HIGH_RES becomes High_res.
        return name.replaceFirstChar { it.uppercase() }
    }

val Enum<*>.optionDescription: String
    get() = (this as? Option)?.description.orEmpty()

/** Next non-Off constant, wrapping around. */
@Suppress("UNCHECKED_CAST")
fun <E : Enum<E>> E.nextOption(): E {
    val options = (getEnumClass(this).enumConstants as Array<E>).filterNot { it.isOff }
    // With constants A, B, C and B off, the list is A, C; from C, (1 + 1) % 2 = 0 gives A, and an
    // off receiver (index -1) gives the first option.
    return options.getOrNull((options.indexOf(this) + 1) % options.size) ?: this
}

/**
 * Matching ignores case, pairing with the lowercase id; the first match wins, and null means no
 * match.
 */
internal fun <E : Enum<E>> List<E>.byId(id: String): E? =
    firstOrNull { it.name.equals(id, ignoreCase = true) }

internal val Enum<*>.id: String get() = name.lowercase()
