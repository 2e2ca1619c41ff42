// Stand-in for Minecraft's player renderer: fills a render state from a player; its nametag is submitted as any entity's (nothing is drawn).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

public class AvatarRenderer extends EntityRenderer<Avatar, AvatarRenderState> {
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    public void extractRenderState(Avatar entity, AvatarRenderState state, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        double distanceSq = mc.player == null ? 0 : Math.pow(entity.position().distanceTo(mc.player.position()), 2);
        state.scale = 1f;
        state.nameTag = shouldShowName(entity, distanceSq) ? entity.getName() : null;
        state.nameTagAttachment = state.nameTag == null ? null : new Vec3(0, 2.3, 0);
    }

    /** The own name is hidden, as are invisible players and those further than 64 blocks. */
    protected boolean shouldShowName(Avatar entity, double distanceSq) {
        return entity != Minecraft.getInstance().player && !entity.isInvisible() && distanceSq < 64 * 64;
    }
}
