/*
 * Builds a SelectEntry from a copy of the held enum array, so later changes to that array don't
 * reach the entry; the enum class comes from the array's runtime component type.
 */
package net.selvotec.mod.config

class EntriesBuilderSelectClosure3<E : Enum<E>>(private val value: Array<E>) : (String, TypeBuilder) -> ConfigEntry<E> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(id: String, b: TypeBuilder) =
        SelectEntry(id, value.copyOf(), b.name, b.description, value.javaClass.componentType as Class<E>)
}
