/*
 * Adds the SBO keybinds button in two steps inside one addFooter call. The expression hook
 * captures the footer row as vanilla adds it, and the TAIL hook appends the button to that row and
 * clears the field. The field carries the row only between these two points of a single call.
 */
package net.selvotec.mod.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.selvotec.mod.utils.input.SboKeyBinds;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Adds the SBO keybinds button to the footer row of the vanilla key binds screen.
@Mixin(KeyBindsScreen.class)
final class KeyBindsScreenMixin {
    /**
     * Null outside addFooter; set by sbo$rememberFooter and cleared by sbo$addKeybindsButton.
     */
    @Unique
    private @Nullable LinearLayout sbo$footer;

    // Remembers the footer row so the button can be appended once addFooter has built it.
    @ModifyExpressionValue(
        method = "addFooter",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/layouts/HeaderAndFooterLayout;addToFooter(Lnet/minecraft/client/gui/layouts/LayoutElement;)Lnet/minecraft/client/gui/layouts/LayoutElement;"
        )
    )
    private @NonNull LayoutElement sbo$rememberFooter(@NonNull LayoutElement footer) {
        // Only a LinearLayout row can take another child, so any other element leaves the field
        // null and no button is added. The element is returned unchanged, so vanilla's code keeps
        // using it.
        if (footer instanceof LinearLayout row) this.sbo$footer = row;
        return footer;
    }

    @Inject(method = "addFooter", at = @At("TAIL"))
    private void sbo$addKeybindsButton(CallbackInfo ci) {
        // Does nothing when no row was captured during this call.
        if (this.sbo$footer == null) return;
        this.sbo$footer.addChild(SboKeyBinds.controlsButton((Screen) (Object) this));
        // Cleared so a later addFooter call cannot append to a stale row.
        this.sbo$footer = null;
    }
}
