/*
 * Acts as a property delegate provider. When a property is declared in an EntriesBuilder, it makes
 * a builder keyed by the explicit id or, failing that, the property name. It then runs the
 * configuration lambda on that builder and creates the entry from it. Next it copies the shared
 * builder settings onto the entry, registers the entry with the EntriesBuilder and returns it as
 * the delegate. changeListener must be called before delegation for the listener to be applied.
 */
package net.selvotec.mod.config

import kotlin.reflect.KProperty

class EntryProvider<T : Any, B : TypeBuilder, E : ConfigEntry<T>> @PublishedApi internal constructor(
    private val id: String?,
    private val builderFactory: (String) -> B,
    private val builder: (B) -> Unit,
    private val create: (id: String, builder: B) -> E,
) : ConfigDelegateProvider<T, E> {
    private var onChange: ((T, T) -> Unit)? = null

    /** Called with the old and new value whenever the setting's value changes. */
    fun changeListener(onChange: (T, T) -> Unit) = apply { this.onChange = onChange }

    override operator fun provideDelegate(entries: EntriesBuilder, prop: KProperty<*>): E {
        val id = id ?: prop.name
        val builder = builderFactory(id).also(this.builder)
        val entry = create(id, builder)
        entry.requirements = builder.requirements
        entry.since = ModVersion.parse(builder.since)
        entry.warning = builder.warning
        entry.caution = builder.caution
        // Only boolean entries take the inverted flag; other entry types ignore it.
        if (entry is BooleanEntry) entry.inverted = builder.inverted
        // If no listener was set, the entry keeps whatever onChange it already had.
        onChange?.let { entry.onChange = it }
        entries.add(entry)
        return entry
    }
}
