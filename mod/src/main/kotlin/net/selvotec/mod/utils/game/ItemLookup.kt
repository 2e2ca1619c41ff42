package net.selvotec.mod.utils.game

import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.toFormattedString

/** What a SkyBlock item carries: the attributes in its custom data (id, enchantments, reforge…) and its lore. */
class ItemLookup(private val stack: ItemStack) {
    private val data: CompoundTag? = stack.get(DataComponents.CUSTOM_DATA)?.copyTag()

    private fun string(key: String) = data?.getStringOr(key, "") ?: ""

    /** The SkyBlock id, "" for an item without one. */
    val sbId: String get() = string("id")
    val uuid: String get() = string("uuid")
    val modifier: String get() = string("modifier")
    val powerScroll: String get() = string("power_ability_scroll")
    /** The pet's data as JSON, "" for no pet. */
    val petInfo: String get() = string("petInfo")
    val recombobulated: Boolean get() = (data?.getIntOr("rarity_upgrades", 0) ?: 0) > 0
    val enchantments: Map<String, Int>
        get() = (data?.get("enchantments") as? CompoundTag)?.let { tag -> tag.keySet().associateWith { tag.getIntOr(it, 0) } } ?: emptyMap()
    /** The lore lines without their formatting codes. */
    val cleanLoreList: List<String>
        get() = stack.get(DataComponents.LORE)?.lines()?.map { TextUtil.removeFormatting(it.string) } ?: emptyList()
    val displayName: String get() = stack.hoverName.toFormattedString()
}
