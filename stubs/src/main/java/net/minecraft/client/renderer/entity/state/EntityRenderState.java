// Stand-in for an entity's render state (nothing is rendered here): its nametag and where the nametag sits.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class EntityRenderState {
    public @Nullable Component nameTag;
    public @Nullable Vec3 nameTagAttachment;
}
