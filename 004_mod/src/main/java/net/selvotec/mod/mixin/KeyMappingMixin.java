/*
 * Hooks the static KeyMapping.set at HEAD, so KeyInput gets the raw key and down flag for each
 * press and release before vanilla handles the change.
 */
package net.selvotec.mod.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.selvotec.mod.utils.input.KeyInput;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Forwards raw key/button state changes to KeyInput.
@Mixin(KeyMapping.class)
final class KeyMappingMixin {
    @Inject(method = "set", at = @At("HEAD"))
    private static void sbo$trackKey(InputConstants.@NonNull Key key, boolean down, @NonNull CallbackInfo ci) {
        KeyInput.onKeyMappingSet(key, down);
    }
}
