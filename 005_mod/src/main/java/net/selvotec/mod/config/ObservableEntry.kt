package net.selvotec.mod.config

import kotlin.reflect.KProperty

class ObservableEntry<T>(private val entry: ConfigDelegateProvider<T>, private val onChange: (old: T, new: T) -> Unit) :
    ConfigDelegateProvider<T> {
    override fun provideDelegate(entries: EntriesBuilder, prop: KProperty<*>): ConfigEntry<T> {
        return entry.provideDelegate(entries, prop).also {
            it.onChange = onChange
        }
    }
}
