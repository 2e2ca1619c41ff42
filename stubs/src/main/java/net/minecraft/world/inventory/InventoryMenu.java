// Stand-in for Minecraft's player inventory menu (the menu of the inventory screen; its slots are not kept).
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0);
    }
}
