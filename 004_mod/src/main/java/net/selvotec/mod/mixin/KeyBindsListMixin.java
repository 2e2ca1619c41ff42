/*
 * Runs after each vanilla key entry refreshes, asks KeybindConflicts whether the entry's key
 * mapping also fires an SBO action, and raises the entry's collision flag when it does.
 */
package net.selvotec.mod.mixin;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.Button;
import net.selvotec.mod.utils.input.KeybindConflicts;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Marks vanilla key-mapping entries whose key also triggers an SBO action and flags them as
// colliding.
@Mixin(targets = "net.minecraft.client.gui.screens.options.controls.KeyBindsList$KeyEntry")
final class KeyBindsListMixin {
    /**
     * The entry's own key mapping and change button are reached through these shadowed fields so
     * KeybindConflicts can check the key and mark the button.
     */
    @Shadow
    @Final
    private KeyMapping key;

    @Shadow
    @Final
    private Button changeButton;

    @Shadow
    private boolean hasCollision;

    @Inject(method = "refreshEntry", at = @At("TAIL"))
    private void sbo$markSboKeys(CallbackInfo ci) {
        // Injected at TAIL so vanilla has already set hasCollision; this can only raise the flag
        // and never clears a collision vanilla found.
        if (KeybindConflicts.markMinecraftKey(this.key, this.changeButton)) {
            this.hasCollision = true;
        }
    }
}
