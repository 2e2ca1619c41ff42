// Stand-in for a player model's render state: its nametag, model scale and where the nametag sits.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class AvatarRenderState extends EntityRenderState {
    public @Nullable Component nameTag;
    public float scale = 1f;
    public @Nullable Vec3 nameTagAttachment;
}
