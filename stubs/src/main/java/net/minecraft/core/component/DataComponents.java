// Stand-in for Minecraft's data component types, the ones the code reads.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
    public static final DataComponentType<net.minecraft.world.item.component.TooltipDisplay> TOOLTIP_DISPLAY = new DataComponentType<>("tooltip_display");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("enchantment_glint_override");
    public static final DataComponentType<net.minecraft.resources.Identifier> ITEM_MODEL = new DataComponentType<>("item_model");
    public static final DataComponentType<Object> ATTRIBUTE_MODIFIERS = new DataComponentType<>("attribute_modifiers");
    public static final DataComponentType<Object> ENCHANTMENTS = new DataComponentType<>("enchantments");
    public static final DataComponentType<Object> UNBREAKABLE = new DataComponentType<>("unbreakable");
    /**
     * Minecraft's dyed colour component holds a DyedItemColor record, not an Integer.
     */
    public static final DataComponentType<Integer> DYED_COLOR = new DataComponentType<>("dyed_color");
    public static final DataComponentType<Object> STORED_ENCHANTMENTS = new DataComponentType<>("stored_enchantments");
    public static final DataComponentType<Object> TRIM = new DataComponentType<>("trim");
    /**
     * Minecraft's profile component holds a ResolvableProfile, not a CompoundTag.
     */
    public static final DataComponentType<net.minecraft.nbt.CompoundTag> PROFILE = new DataComponentType<>("profile");

    private DataComponents() {
    }
}
