// Stand-in for Minecraft's avatar: an entity drawn with a player model.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    protected Avatar(Level level) {
        super(level);
    }
}
