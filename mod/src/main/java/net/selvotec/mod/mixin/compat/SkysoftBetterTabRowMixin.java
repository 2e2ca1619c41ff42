package net.selvotec.mod.mixin.compat;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.network.chat.Component;
import net.selvotec.mod.customizer.SboCustomizer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Soft compatibility for Skysoft's Better Tab.
 * <p>
 * Uses {@code @Pseudo} + named {@code targets} so the mixin is only applied when the class is present at runtime.
 * {@code require = 0} is defensive should Skysoft's internals change.
 */
@Pseudo
@Mixin(targets = "com.skysoft.features.misc.bettertab.BetterTabRow", remap = false)
abstract class SkysoftBetterTabRowMixin {
    /**
     * Read from the target row; may be null, and is handed to the customizer as-is.
     */
    @Shadow
    @Final
    private @Nullable String playerName;

    @ModifyReturnValue(
            method = "getComponent()Lnet/minecraft/network/chat/Component;",
            at = @At("RETURN"),
            require = 0
    )
    private @NonNull Component sbo$addCustomizer(@NonNull Component line) {
        // Decorates the component the row already built at return, pairing it with that row's
        // player name.
        return SboCustomizer.INSTANCE.decorateNamedTab(line, playerName);
    }
}
