/*
 * Passes HUD rendering and screen changes from the Gui class to the SBOEvent bus. It emits a
 * RenderEvent after the HUD render state has been extracted, and a GuiOpenEvent each time a
 * non-null screen is set.
 */
package net.selvotec.mod.mixin.events;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent;
import net.selvotec.mod.utils.events.impl.render.RenderEvent;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
final class GuiMixin {
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void sbo$afterHudRender(
            final @NonNull DeltaTracker deltaTracker,
            final boolean shouldRenderLevel,
            final boolean resourcesLoaded,
            final @NonNull CallbackInfo ci,
            @Local final @NonNull GuiGraphicsExtractor graphics
    ) {
        SBOEvent.INSTANCE.emit(new RenderEvent(graphics));
    }

    @Inject(method = "setScreen", at = @At("HEAD"))
    private void sbo$onSetScreen(final @Nullable Screen screen, final @NonNull CallbackInfo ci) {
        // Setting a null screen emits nothing, so listeners hear only about screens being set,
        // never about them being cleared.
        if (screen != null) {
            SBOEvent.INSTANCE.emit(new GuiOpenEvent(screen));
        }
    }
}
