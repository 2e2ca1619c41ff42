// Stand-in for Minecraft's armor stand: the invisible entity servers use to show a name in the world
// (a mob's health tag, a damage number).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level) {
        super(level);
    }
}
