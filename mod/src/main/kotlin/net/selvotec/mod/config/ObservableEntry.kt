/*
 * Wraps another delegate provider and, once that provider has created and registered the entry,
 * sets the given listener on it. This replaces any onChange that the inner provider set.
 */
package net.selvotec.mod.config

import kotlin.reflect.KProperty

class ObservableEntry<T : Any, E : ConfigEntry<T>>(private val provider: ConfigDelegateProvider<T, out E>, private val onChange: (old: T, new: T) -> Unit) :
    ConfigDelegateProvider<T, E> {
    override operator fun provideDelegate(entries: EntriesBuilder, prop: KProperty<*>): E {
        return provider.provideDelegate(entries, prop).also {
            it.onChange = onChange
        }
    }
}
