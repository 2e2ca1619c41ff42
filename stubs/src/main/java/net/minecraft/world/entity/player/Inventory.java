// Stand-in for Minecraft's player inventory: its slots, the first nine the hotbar, one of them selected.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory extends Container {
    private int selected;

    public Inventory() {
        super(36);
    }

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return getItem(selected); }
}
