// Stand-in for Minecraft's player.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final String name;
    /** The hotbar (0-8) and the rest of the inventory; the held item is the selected hotbar slot's. */
    private final Inventory inventory = new Inventory();
    private final java.util.EnumMap<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> worn =
            new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);
    /** The cast fishing line, or null. */
    public net.minecraft.world.entity.projectile.FishingHook fishing;

    public Player(Level level, String name) {
        super(level);
        this.name = name;
    }

    public Inventory getInventory() { return inventory; }

    public net.minecraft.world.item.ItemStack getMainHandItem() { return inventory.getSelectedItem(); }

    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? getMainHandItem()
                : worn.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack item) { worn.put(slot, item); }

    @Override
    public Component getName() { return Component.literal(name); }
}
