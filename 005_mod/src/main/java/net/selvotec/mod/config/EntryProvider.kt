package net.selvotec.mod.config

import kotlin.reflect.KProperty

class EntryProvider<T, B : TypeBuilder> @PublishedApi internal constructor(
    private val id: String?,
    private val builderFactory: (String) -> B,
    private val builder: (B) -> Unit,
    private val create: (id: String, builder: B) -> ConfigEntry<T>,
) : ConfigDelegateProvider<T> {
    override fun provideDelegate(entries: EntriesBuilder, prop: KProperty<*>): ConfigEntry<T> {
        val id = id ?: prop.name
        val builder = builderFactory(id).also(this.builder)
        val entry = create(id, builder)
        entry.requirements = builder.requirements
        entries.add(entry)
        return entry
    }
}
