/*
 * Publishes a GuiOpenEvent with the new screen at the start of each Minecraft.setScreen call that
 * passes a non-null screen.
 */
package net.selvotec.mod.mixin.events;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
final class MinecraftMixin {
    /**
     * At HEAD, listeners run before vanilla removes the previous screen or sets up the new one.
     */
    @Inject(method = "setScreen", at = @At("HEAD"))
    private void sbo$onSetScreen(@Nullable Screen screen, @NonNull CallbackInfo ci) {
        // A null screen only closes the current one; only opened screens are published.
        if (screen == null) return;

        SBOEvent.INSTANCE.emit(new GuiOpenEvent(screen));
    }
}
