/*
 * Emits a StartAttackingEvent at the start of Minecraft.startAttack, but only when a set of guard
 * checks pass. It never changes whether the attack goes ahead.
 */
package net.selvotec.mod.mixin.events;

import net.minecraft.client.Minecraft;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.game.StartAttackingEvent;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
final class StartAttackingMixin {

    /**
     * Shadows the client's missTime counter so the guard can read it directly.
     */
    @Shadow
    private int missTime;

    @Inject(
            method = "startAttack",
            at = @At("HEAD")
    )
    private void sbo$onStartAttack(final @NonNull CallbackInfoReturnable<Boolean> cir) {
        final Minecraft mc = (Minecraft) (Object) this;

        // No event is sent while missTime is above zero. The same applies when the player, the
        // level or the hit result is null, or when the player's hands are busy.
        if (missTime > 0) return;
        if (mc.player == null || mc.level == null) return;
        if (mc.hitResult == null) return;
        if (mc.player.isHandsBusy()) return;

        SBOEvent.INSTANCE.emit(new StartAttackingEvent(mc.player, mc.hitResult, mc.level));
    }
}
