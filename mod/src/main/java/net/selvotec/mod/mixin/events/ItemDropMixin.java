/*
 * Emits an ItemDropEvent on the SBOEvent bus whenever the client's game mode is asked to drop an
 * item.
 */
package net.selvotec.mod.mixin.events;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.game.ItemDropEvent;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
final class ItemDropMixin {
    @Inject(
            method = "dropItem",
            at = @At("HEAD")
    )
    private void sbo$onDrop(
            final @NonNull LocalPlayer player,
            final boolean fullStack,
            final @NonNull CallbackInfo ci
    ) {
        // Fires at HEAD, before vanilla handles the drop. The event carries neither the player nor
        // fullStack, so listeners cannot tell a single item from a whole stack.
        SBOEvent.INSTANCE.emit(new ItemDropEvent());
    }
}
