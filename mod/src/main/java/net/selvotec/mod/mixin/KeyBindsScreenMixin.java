/*
 * Two hooks on addFooter share one instance field: the expression hook stores any LinearLayout
 * handed to addToFooter, and the tail hook appends the controls button to that row and clears the
 * field. Clearing it means a later addFooter call cannot reuse an old row, and when no
 * LinearLayout was added, no button appears.
 */
package net.selvotec.mod.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.selvotec.mod.utils.input.SboKeyBinds;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds SBO's keybinds button to the footer row of the vanilla {@link KeyBindsScreen}. */
@Mixin(KeyBindsScreen.class)
final class KeyBindsScreenMixin {

    /** Remembers the footer row added in {@code addFooter} so the button can be appended to it. */
    @ModifyExpressionValue(method = "addFooter",
                           at = @At(value = "INVOKE",
                                    target = "Lnet/minecraft/client/gui/layouts/HeaderAndFooterLayout;"
                                            + "addToFooter(Lnet/minecraft/client/gui/layouts/LayoutElement;)"
                                            + "Lnet/minecraft/client/gui/layouts/LayoutElement;"))
    private LayoutElement sbo$rememberFooter(LayoutElement added) {
        // Only a LinearLayout can take children, so other footer elements leave the field
        // unchanged while the added element is still returned untouched to vanilla.
        if (added instanceof LinearLayout row) sbo$footer = row;
        return added;
    }

    @Unique private @Nullable LinearLayout sbo$footer;

    @Inject(method = "addFooter", at = @At("TAIL"))
    private void sbo$addKeybindsButton(CallbackInfo ci) {
        if (sbo$footer == null) return;
        // The cast goes through Object because the mixin class is not a Screen at compile time,
        // while at runtime this is the KeyBindsScreen instance.
        sbo$footer.addChild(SboKeyBinds.controlsButton((Screen) (Object) this));
        sbo$footer = null;
    }
}
