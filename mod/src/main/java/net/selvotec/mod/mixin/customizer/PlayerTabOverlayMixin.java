package net.selvotec.mod.mixin.customizer;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.selvotec.mod.customizer.SboCustomizer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Decorates the assembled tab entry with the customizer's additions. */
@Mixin(PlayerTabOverlay.class)
final class PlayerTabOverlayMixin {

    /**
     * require = 0 skips
     * it if the target is absent.
     */
    @ModifyReturnValue(method = "getNameForDisplay", at = @At("RETURN"), require = 0)
    private Component sbo$addCustomizer(Component original, PlayerInfo info) {
        // decorateTab receives the fully assembled name, and its result becomes the displayed
        // name.
        return SboCustomizer.INSTANCE.decorateTab(info, original);
    }
}
