/*
 * A builder callback that does nothing, leaving the TypeBuilder as the factory made it.
 */
package net.selvotec.mod.config

object EntriesBuilderSelectClosure : (TypeBuilder) -> Unit {
    override fun invoke(builder: TypeBuilder) = Unit
}
