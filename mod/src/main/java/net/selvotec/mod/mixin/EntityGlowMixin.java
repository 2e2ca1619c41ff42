/*
 * Makes an entity glow in a colour chosen by RareMobHighlight. Both injections call the same
 * glowColor lookup for the entity. A non-null colour forces the glowing answer to true and
 * replaces the outline colour. A null colour leaves both of the game's own answers in place.
 */
package net.selvotec.mod.mixin;

import net.minecraft.world.entity.Entity;
import net.selvotec.mod.diana.RareMobHighlight;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A rare mob that {@link RareMobHighlight} highlights glows, its outline in the mob's colour. */
@Mixin(Entity.class)
final class EntityGlowMixin {
    /**
     * Cancelling at HEAD skips the game's check only when a colour exists; otherwise the original
     * method still runs.
     */
    @Inject(method = "isCurrentlyGlowing", at = @At("HEAD"), cancellable = true)
    private void sbo$glowing(CallbackInfoReturnable<Boolean> cir) {
        if (RareMobHighlight.INSTANCE.glowColor((Entity) (Object) this) != null) cir.setReturnValue(true);
    }

    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void sbo$glowColor(CallbackInfoReturnable<Integer> cir) {
        Integer color = RareMobHighlight.INSTANCE.glowColor((Entity) (Object) this);
        if (color != null) cir.setReturnValue(color);
    }
}
