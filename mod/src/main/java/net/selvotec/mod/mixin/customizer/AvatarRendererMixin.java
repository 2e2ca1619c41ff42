package net.selvotec.mod.mixin.customizer;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.selvotec.mod.customizer.SboCustomizer;
import net.selvotec.mod.utils.accessors.CustomizerRenderStateAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Nametag customizer: carries the customizer's extra line, nametag size, nametag color and model size
 * of a player over to the render state, and can show the player's own nametag in third person. */
@Mixin(AvatarRenderer.class)
final class AvatarRendererMixin {

    /**
     * order = 2000 runs this after injectors at the default order, so it works on their nametag
     * and scale. require = 0 skips it if the target is absent.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;"
                                       + "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"), order = 2000, require = 0)
    private void sbo$extractCustomizer(Avatar entity, AvatarRenderState state, float partialTick,
                                       CallbackInfo ci) {
        if (!(entity instanceof Player) || SboCustomizer.INSTANCE.getMenuModel()) {
            // non-players and menu previews carry no customizer line and the default name size
            ((CustomizerRenderStateAccessor) state).sbo$setCustomizerLine(null);
            ((CustomizerRenderStateAccessor) state).sbo$setNameSize(1f);
            return;
        }
        UUID uuid = entity.getUUID();
        ((CustomizerRenderStateAccessor) state).sbo$setCustomizerLine(SboCustomizer.INSTANCE.nameTagLine(uuid));
        ((CustomizerRenderStateAccessor) state).sbo$setNameSize(SboCustomizer.INSTANCE.nameSizeOf(uuid));
        // A null nameTag means no name is shown, so there is nothing to color.
        if (state.nameTag != null) state.nameTag = SboCustomizer.INSTANCE.colorNameTag(uuid, state.nameTag);
        // scales the model and moves the nametag attachment with it
        float size = SboCustomizer.INSTANCE.sizeOf(uuid);
        // A size of exactly 1f is skipped because it would change nothing.
        if (size != 1f) {
            // Multiplies rather than assigns, keeping any scale set earlier; for example, 0.9 * 2
            // = 1.8.
            state.scale *= size;
            // The attachment is only scaled when there is a nametag to place.
            if (state.nameTag != null && state.nameTagAttachment != null)
                state.nameTagAttachment = state.nameTagAttachment.scale(size);
        }
    }

    @ModifyReturnValue(method = "shouldShowName(Lnet/minecraft/world/entity/Avatar;D)Z",
                       at = @At("RETURN"), require = 0)
    private boolean sbo$showOwnCustomizer(boolean original, Avatar entity, double distanceSq) {
        // A name already shown is left as it is. Only a hidden name can be turned on here, and
        // never for a menu model.
        if (original || SboCustomizer.INSTANCE.getMenuModel()) return original;
        Minecraft mc = Minecraft.getInstance();
        // the own, visible player in a third-person view shows its nametag if the customizer asks for it
        if (entity == mc.player && !mc.options.getCameraType().isFirstPerson() && !entity.isInvisible())
            return SboCustomizer.INSTANCE.showOwnNameTag();
        // Every other hidden name stays hidden.
        return false;
    }
}
