package net.selvotec.mod.mixin;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.Button;
import net.selvotec.mod.utils.input.KeybindConflicts;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Folds conflicts with SBO's keys into vanilla's own conflict marking of a controls-list entry: when
 * {@link KeybindConflicts#markMinecraftKey} reports a clash, the entry is flagged as colliding. */
@Mixin(targets = "net.minecraft.client.gui.screens.options.controls.KeyBindsList$KeyEntry")
abstract class KeyBindsListMixin {

    @Shadow @Final private KeyMapping key;
    @Shadow @Final private Button changeButton;
    @Shadow private boolean hasCollision;

    /**
     * Injected at TAIL, so the flag is set after the rest of refreshEntry has run.
     */
    @Inject(method = "refreshEntry", at = @At("TAIL"))
    private void sbo$markSboKeys(CallbackInfo ci) {
        // This only ever sets the flag and never clears it, so a clash vanilla already found stays
        // marked.
        if (KeybindConflicts.markMinecraftKey(key, changeButton)) hasCollision = true;
    }
}
