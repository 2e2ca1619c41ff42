// Stand-in for Minecraft's entity attachments: each point relative to the entity's feet; the name tag
// sits on top of its box.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final float height;

    EntityAttachments(float height) {
        this.height = height;
    }

    /** The point of that kind (index 0 for the first), turned by the entity's yaw; the name tag is on the axis. */
    public Vec3 get(EntityAttachment attachment, int index, float yRot) {
        return new Vec3(0, height, 0);
    }
}
