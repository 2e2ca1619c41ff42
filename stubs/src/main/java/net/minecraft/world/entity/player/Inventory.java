// Stand-in for Minecraft's player inventory: its slots, the first nine the hotbar, one of them selected,
// and after them the worn items as the game numbers them (36 feet, 37 legs, 38 chest, 39 head, 40 off hand).
package net.minecraft.world.entity.player;

import java.util.EnumMap;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory extends Container {
    private static final EquipmentSlot[] WORN_SLOTS = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    final EnumMap<EquipmentSlot, ItemStack> worn = new EnumMap<>(EquipmentSlot.class);
    private int selected;

    public Inventory() {
        super(36);
    }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return getItem(selected); }

    @Override
    public ItemStack getItem(int slot) {
        return slot < getContainerSize() ? super.getItem(slot) : worn.getOrDefault(WORN_SLOTS[slot - getContainerSize()], ItemStack.EMPTY);
    }
}
