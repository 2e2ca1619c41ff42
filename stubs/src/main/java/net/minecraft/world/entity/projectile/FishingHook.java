// Stand-in for a cast fishing line.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class FishingHook extends Entity {
    public FishingHook(Level level) {
        super(level);
    }
}
