package net.selvotec.mod.config

import kotlin.reflect.KProperty

/** Forma genérica do provider de delegate. */
interface ConfigDelegateProvider<T : Any, out E : ConfigEntry<T>> {
    operator fun provideDelegate(entries: EntriesBuilder, prop: KProperty<*>): E
}
