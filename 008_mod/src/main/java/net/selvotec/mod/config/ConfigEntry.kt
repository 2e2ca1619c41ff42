/*
 * Propagates boolean changes to dependents and adds option helpers to enums: notifyChanges
 * snapshots every reachable BooleanEntry, runs the change, invalidates them and calls onChange
 * where the value differs.
 */
package net.selvotec.mod.config

fun notifyChanges(
    roots: Collection<ConfigEntry<*>>,
    includeRoots: Boolean,
    change: () -> Unit,
) {
    val watched = LinkedHashSet<BooleanEntry>()
    fun collect(e: ConfigEntry<*>) {
        // watched.add is false for an entry already seen, so shared or cyclic dependents are
        // visited once.
        for (d in e.dependents) if (watched.add(d)) collect(d)
    }
    for (r in roots) {
        if (includeRoots && r is BooleanEntry) watched.add(r)
        collect(r)
    }
    // Roots are dropped even when another root reaches them as a dependent.
    if (!includeRoots) watched.removeAll(roots.toSet())
    val before = watched.associateWith { it.get() }
    change()
    for (w in watched) w.invalidate()
    for ((w, old) in before) {
        val now = w.get()
        if (old != now) w.onChange(old, now)
    }
}

// Names of the enum constants marked with @OffOption, cached per enum class.
private val offConstants = object : ClassValue<Set<String>>() {
    override fun computeValue(type: Class<*>): Set<String> =
        type.fields.asSequence()
            .filter { it.isEnumConstant && it.isAnnotationPresent(OffOption::class.java) }
            .mapTo(HashSet()) { it.name }
}

val Enum<*>.isOff: Boolean get() = name in offConstants.get(getEnumClass(this))

// Constants with their own body are subclasses of the enum class.
private fun getEnumClass(e: Enum<*>): Class<*> {
    val klass = e.javaClass
    return if (klass.isEnum) klass else klass.superclass
}

val Enum<*>.optionLabel: String
    get() = (this as? Option)?.label ?: name.lowercase().replaceFirstChar { it.uppercase() }

val Enum<*>.optionDescription: String get() = (this as? Option)?.description ?: ""

fun <E : Enum<E>> E.nextOption(): E {
    @Suppress("UNCHECKED_CAST")
    val values = (getEnumClass(this).enumConstants as Array<E>).filterNot { it.isOff }
    // Wraps through non-off constants: with [A, B, C] and this = C, (2+1)%3 = 0 gives A; an off
    // constant has index -1 and moves to the first.
    return values.getOrNull((values.indexOf(this) + 1) % values.size) ?: this
}

internal fun <E : Enum<E>> List<E>.byId(
    id: String?,
): E? = firstOrNull { it.name.equals(id, ignoreCase = true) }

internal fun Enum<*>.id(): String = name.lowercase()
