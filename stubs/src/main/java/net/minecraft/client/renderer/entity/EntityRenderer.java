// Stand-in for Minecraft's entity renderer: submits an entity's nametag from its render state (nothing is drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector nodeCollector) {
        if (state.nameTag != null) submitNameTag(state, poseStack, nodeCollector);
    }

    protected void submitNameTag(S state, PoseStack poseStack, SubmitNodeCollector nodeCollector) {
        nodeCollector.submitNameTag(poseStack, state.nameTagAttachment, state.nameTag);
    }
}
