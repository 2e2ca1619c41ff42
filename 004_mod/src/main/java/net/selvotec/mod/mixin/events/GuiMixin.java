/*
 * Emits a RenderEvent with the HUD's graphics extractor whenever Gui.extractRenderState returns.
 */
package net.selvotec.mod.mixin.events;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.render.RenderEvent;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
final class GuiMixin {
    /**
     * RETURN places the hook at every return point, after vanilla has extracted all HUD elements
     * for the frame, so listeners add to the frame last.
     */
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void sbo$afterHudRender(@NonNull GuiGraphicsExtractor graphics, @NonNull DeltaTracker deltaTracker, @NonNull CallbackInfo ci) {
        SBOEvent.INSTANCE.emit(new RenderEvent(graphics));
    }
}
