package net.selvotec.mod.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.selvotec.mod.utils.input.KeyInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports every {@code KeyMapping.set} call, i.e. each key going down or up, to {@link KeyInput}. */
@Mixin(KeyMapping.class)
final class KeyMappingMixin {

    /**
     * At HEAD, KeyInput hears of every call before the method's own body runs, whatever that body
     * then does with the key.
     */
    @Inject(method = "set", at = @At("HEAD"))
    private static void sbo$trackKey(InputConstants.Key key, boolean down, CallbackInfo ci) {
        KeyInput.onKeyMappingSet(key, down);
    }
}
