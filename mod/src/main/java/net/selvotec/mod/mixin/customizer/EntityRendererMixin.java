package net.selvotec.mod.mixin.customizer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.selvotec.mod.customizer.SboCustomizer;
import net.selvotec.mod.utils.accessors.CustomizerRenderStateAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Nametag customizer: draws a player's name at its customizer size and the customizer line above it. */
@Mixin(EntityRenderer.class)
abstract class EntityRendererMixin {
    /** The height of one nametag line at size 1, in blocks. */
    @Unique private static final double SBO$LINE_HEIGHT = 0.25;

    @Shadow protected abstract void submitNameTag(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector);

    /** A redirect, not a wrap: MixinExtras applies wraps after the health check looks for this handler's call. */
    @Redirect(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;"
            + "submitNameTag(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/SubmitNodeCollector;)V"), require = 0)
    private void sbo$submitCustomizer(EntityRenderer<?, ?> renderer, EntityRenderState state, PoseStack pose,
                                      SubmitNodeCollector collector) {
        Vec3 at = state.nameTagAttachment;
        // Only player states carry a customizer; a nametag without a place is drawn as it is.
        if (!(state instanceof CustomizerRenderStateAccessor customizer) || at == null) {
            submitNameTag(state, pose, collector);
            return;
        }
        float nameSize = customizer.sbo$getNameSize();
        sbo$scaledAt(pose, at, 0, nameSize);
        submitNameTag(state, pose, collector);
        pose.popPose();
        Component line = customizer.sbo$getCustomizerLine();
        if (line == null) return;
        // The line sits one name line higher, the name's line growing with its size.
        float lineSize = SboCustomizer.INSTANCE.lineSize();
        sbo$scaledAt(pose, at, SBO$LINE_HEIGHT * nameSize, lineSize);
        collector.submitNameTag(pose, at, line);
        pose.popPose();
    }

    /** Pushes a pose that scales about the nametag's place, raised by the height given. */
    @Unique
    private static void sbo$scaledAt(PoseStack pose, Vec3 at, double raise, float size) {
        pose.pushPose();
        pose.translate(at.x, at.y + raise, at.z);
        pose.scale(size, size, size);
        pose.translate(-at.x, -at.y, -at.z);
    }
}
