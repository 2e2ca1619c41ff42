/*
 * Makes a new TypeBuilder for the given id string on each call.
 */
package net.selvotec.mod.config

object EntriesBuilderSelectClosure2 : (String) -> TypeBuilder {
    override fun invoke(name: String): TypeBuilder = TypeBuilder(name)
}
