/*
 * Hooks the font manager so cached font metrics are invalidated after fonts are applied or font
 * options are updated.
 */
package net.selvotec.mod.mixin;

import net.minecraft.client.gui.font.FontManager;
import net.selvotec.mod.utils.render.FontMetrics;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FontManager.class)
final class FontManagerMixin {
    /**
     * Injecting at RETURN runs the invalidation only after the new fonts or options are in place.
     */
    @Inject(method = {"apply", "updateOptions"}, at = @At("RETURN"))
    private void sbo$invalidateFontMetrics(@NonNull CallbackInfo ci) {
        FontMetrics.invalidate();
    }
}
