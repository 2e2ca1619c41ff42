// Stand-in for a player model's render state: its model scale (the nametag is the entity's).
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends EntityRenderState {
    public float scale = 1f;
}
