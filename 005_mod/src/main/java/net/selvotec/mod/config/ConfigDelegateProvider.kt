package net.selvotec.mod.config

import kotlin.reflect.KProperty

/** Forma genérica do provider de delegate. */
interface ConfigDelegateProvider<T> {
    fun provideDelegate(entries: EntriesBuilder, prop: KProperty<*>): ConfigEntry<T>
}
