// Stand-in for Minecraft's player.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.level.Level;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class Player extends Avatar {
    private final String name;
    /** The hotbar (0-8) and the rest of the inventory; the held item is the selected hotbar slot's. */
    private final Inventory inventory = new Inventory();
    /** The cast fishing line, or null. */
    public net.minecraft.world.entity.projectile.FishingHook fishing;

    public Player(Level level, String name) {
        super(level);
        this.name = name;
    }

    public com.mojang.authlib.GameProfile getGameProfile() { return new com.mojang.authlib.GameProfile(getUUID(), name); }

    public Inventory getInventory() { return inventory; }

    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.getSelectedSlot(), stack); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getY() + 1.62, getZ()); }
    /** Where the eye is in a frame; the player here only moves between ticks. */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    /** How far the player reaches blocks. */
    public double blockInteractionRange() { return 4.5; }

    public ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? getMainHandItem() : inventory.worn.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, ItemStack item) { inventory.worn.put(slot, item); }

    @Override
    public Component getName() { return Component.literal(name); }
}
