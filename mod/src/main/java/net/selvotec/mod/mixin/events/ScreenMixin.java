/*
 * Reports screen drawing and key presses from every Screen to the SBOEvent bus. Each event carries
 * the client instance and the screen itself.
 */
package net.selvotec.mod.mixin.events;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.guis.GuiKeyEvent;
import net.selvotec.mod.utils.events.impl.guis.GuiRenderEvent;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
final class ScreenMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void sbo$onRender(
            final @NonNull GuiGraphicsExtractor context,
            final int mouseX,
            final int mouseY,
            final float delta,
            final @NonNull CallbackInfo ci
    ) {
        // Runs at HEAD, before the screen extracts its own render state. The double cast through
        // Object lets the mixin's this be used as the target Screen, which it is at runtime.
        SBOEvent.INSTANCE.emit(new GuiRenderEvent(Minecraft.getInstance(), (Screen) (Object) this, context, mouseX, mouseY));
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void sbo$onKeyPressed(final KeyEvent input, final @NonNull CallbackInfoReturnable<Boolean> cir) {
        // Only the key code from the KeyEvent is passed on; its other fields are not part of the
        // event.
        SBOEvent.INSTANCE.emit(new GuiKeyEvent(Minecraft.getInstance(), (Screen) (Object) this, input.key()));
    }

}
