package net.selvotec.mod.profileviewer

import net.minecraft.core.component.DataComponents
import net.minecraft.resources.Identifier
import net.minecraft.world.item.ItemStack

/** A built item stack and the item model it asks for, which is used only when that model is loaded. */
class BuiltItem(private val stack: ItemStack, private val model: Identifier?) {
    /** A copy of the stack to show, with the item model set when it exists. */
    fun stack(): ItemStack = stack.copy().also {
        if (model != null && DisplayItemStacks.hasModel(model)) it.set(DataComponents.ITEM_MODEL, model)
    }
}
