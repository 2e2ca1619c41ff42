/*
 * Emits a GuiContentRenderEvent carrying the screen, the graphics extractor and the mouse
 * position. It fires each time extractRenderState returns in container screens and sign edit
 * screens.
 */
package net.selvotec.mod.mixin.events;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.guis.GuiContentRenderEvent;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * One hook class is applied to both targets, and casting through Object lets it pass itself as the
 * Screen that both extend.
 */
@Mixin({
    AbstractContainerScreen.class,
    AbstractSignEditScreen.class
})
final class ScreenContentMixin {
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void sbo$onContentRendered(@NonNull GuiGraphicsExtractor context, int mouseX, int mouseY, float delta, @NonNull CallbackInfo ci) {
        SBOEvent.INSTANCE.emit(new GuiContentRenderEvent((Screen) (Object) this, context, mouseX, mouseY));
    }
}
