/*
 * Emits an ItemDropEvent at the start of each LocalPlayer.drop call, before vanilla decides what
 * is dropped. The event carries neither the item nor the fullStack flag, and the hook never
 * cancels the drop.
 */
package net.selvotec.mod.mixin.events;

import net.minecraft.client.player.LocalPlayer;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.game.ItemDropEvent;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
final class ItemDropMixin {
    @Inject(method = "drop", at = @At("HEAD"))
    private void sbo$onDrop(boolean fullStack, @NonNull CallbackInfoReturnable<Boolean> cir) {
        SBOEvent.INSTANCE.emit(new ItemDropEvent());
    }
}
