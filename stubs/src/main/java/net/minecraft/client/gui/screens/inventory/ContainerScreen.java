// Stand-in for Minecraft's chest screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    /**
     * No player inventory, unlike Minecraft's.
     */
    public ContainerScreen(ChestMenu menu, Component title) {
        super(menu, title);
    }
}
