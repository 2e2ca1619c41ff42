/*
 * Creates an EnumEntry with the held default, taking its name and description from the builder.
 */
package net.selvotec.mod.config

class EntriesBuilderEnumClosure3<E : Enum<E>>(private val value: E) : (String, TypeBuilder) -> ConfigEntry<E> {
    override fun invoke(id: String, b: TypeBuilder) = EnumEntry(id, value, b.name, b.description, emptyList())
}
