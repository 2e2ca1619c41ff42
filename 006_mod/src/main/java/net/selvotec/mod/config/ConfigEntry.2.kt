package net.selvotec.mod.config

import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible

/**
 * Capture a change callback for every dependent, run [change], invalidate them, then notify.
 */
fun notifyChanges(roots: Collection<ConfigEntry<*>>, change: () -> Unit) {
    // The set drops dependents shared by several roots and stops at cycles, and keeps discovery
    // order so callbacks run roots first.
    val watched = LinkedHashSet<ConfigEntry<*>>()
    fun collect(entry: ConfigEntry<*>) {
        if (watched.add(entry)) entry.dependents.forEach(::collect)
    }
    roots.forEach(::collect)

    val callbacks = watched.map { it.captureChange() }
    change()
    // Every entry is invalidated before any callback runs, so no callback reads a dependent that
    // has not been invalidated yet.
    watched.forEach { it.invalidate() }
    callbacks.forEach { it() }
}

/** The [ConfigEntry] that [this] delegates to, or null. */
fun KProperty0<*>.configEntry(): ConfigEntry<*>? {
    // getDelegate refuses inaccessible delegates unless this is set first.
    isAccessible = true
    return getDelegate() as? ConfigEntry<*>
}

// Constants with a body are anonymous subclasses; resolve to the declaring enum class.
private fun getEnumClass(enum: Enum<*>): Class<*> =
    enum.javaClass.let { if (it.isEnum) it else it.superclass }

/**
 * Caches per enum class, so the field reflection runs once per type.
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
        // Without an Option label, DARK_MODE becomes "Dark_mode".
        val name = name.lowercase()
        return name.replaceFirstChar { it.uppercase() }
    }

val Enum<*>.optionDescription: String
    get() = (this as? Option)?.description.orEmpty()

/** Next non-Off constant, wrapping around. */
@Suppress("UNCHECKED_CAST")
fun <E : Enum<E>> E.nextOption(): E {
    val options = (getEnumClass(this).enumConstants as Array<E>).filterNot { it.isOff }
    // An Off constant has index -1, so its next option is the first non-Off constant.
    return options.getOrNull((options.indexOf(this) + 1) % options.size) ?: this
}

internal fun <E : Enum<E>> List<E>.byId(id: String): E? =
    firstOrNull { it.name.equals(id, ignoreCase = true) }

internal val Enum<*>.id: String get() = name.lowercase()
