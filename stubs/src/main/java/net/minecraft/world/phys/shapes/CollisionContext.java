// Stand-in for Minecraft's collision context: the entity a block shape is asked for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext of(Entity entity) { return new CollisionContext() {}; }
}
