// Stand-in for Minecraft's inventory screen: the player's inventory menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        // Ignores the player and makes a new menu; Minecraft's uses the player's own inventory
        // menu.
        super(new InventoryMenu(), Component.literal("Inventory"));
    }

    /** The render state of the model drawn beside the inventory. */
    public static EntityRenderState extractRenderState(LivingEntity entity) {
        if (!(entity instanceof Avatar avatar)) return new EntityRenderState();
        AvatarRenderState state = new AvatarRenderState();
        new AvatarRenderer().extractRenderState(avatar, state, 1f);
        return state;
    }
}
