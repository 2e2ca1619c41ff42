// Stand-in for a chest menu: rows of nine slots of one container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(int containerId, Container container) {
        super(containerId);
        this.rows = container.getContainerSize() / 9;
        for (int i = 0; i < container.getContainerSize(); i++) slots.add(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
    }

    public int getRowCount() { return rows; }
}
