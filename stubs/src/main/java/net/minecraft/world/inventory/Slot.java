// Stand-in for a menu slot: one index of a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    public final int index;
    /** Where the slot sits in its screen, from the screen's top left corner. */
    public final int x;
    public final int y;

    public Slot(Container container, int index) {
        this(container, index, 0, 0);
    }

    public Slot(Container container, int index, int x, int y) {
        this.container = container;
        this.index = index;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.getItem(index); }
}
