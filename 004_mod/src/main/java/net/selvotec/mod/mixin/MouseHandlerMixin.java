/*
 * Saves the cursor position and time when the mouse goes from free to grabbed. On release, it
 * moves the cursor back to that spot if the release comes within half a second and GuiLib's
 * current screen is a GuiLibScreen. The three unique fields carry this state from grabMouse to
 * releaseMouse.
 */
package net.selvotec.mod.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.selvotec.guilib.fabric.GuiLib;
import net.selvotec.guilib.fabric.GuiLibScreen;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Puts the cursor back where it was before the last grab when the mouse is released shortly
// afterwards while a GuiLibScreen is open.
@Mixin(MouseHandler.class)
final class MouseHandlerMixin {
    // How soon after a grab a release still restores the old cursor position.
    @Unique
    private static final long sbo$RESTORE_WITHIN_NS = 500_000_000L;

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    private double xpos;

    @Shadow
    private double ypos;

    @Shadow
    private boolean mouseGrabbed;

    /**
     * Cursor x and y saved by the last grab from a free, active window; read back only by
     * sbo$restorePosition.
     */
    @Unique
    private double sbo$lastX;

    @Unique
    private double sbo$lastY;

    /**
     * System.nanoTime() at that grab. It is compared against the threshold on release and set to 0
     * after a restore.
     */
    @Unique
    private long sbo$grabbedAt;

    @Inject(method = "grabMouse", at = @At("HEAD"))
    private void sbo$rememberPosition(CallbackInfo ci) {
        // Returns early when the mouse is already grabbed, so repeated grab calls keep the first
        // position, and when the window is not active.
        if (this.mouseGrabbed || !this.minecraft.isWindowActive()) return;
        this.sbo$lastX = this.xpos;
        this.sbo$lastY = this.ypos;
        this.sbo$grabbedAt = System.nanoTime();
    }

    @Inject(method = "releaseMouse", at = @At("TAIL"))
    private void sbo$restorePosition(CallbackInfo ci) {
        // 500_000_000 ns is 0.5 s. A release 0.3 s after the grab goes on to restore, while one
        // 0.7 s after returns here.
        if (System.nanoTime() - this.sbo$grabbedAt > sbo$RESTORE_WITHIN_NS) return;
        if (!(GuiLib.INSTANCE.currentScreen() instanceof GuiLibScreen)) return;
        this.sbo$grabbedAt = 0L;
        // This runs at TAIL, after vanilla's release. Writing xpos and ypos keeps the handler's
        // tracked position the same as the cursor placed by the call below.
        this.xpos = this.sbo$lastX;
        this.ypos = this.sbo$lastY;
        InputConstants.grabOrReleaseMouse(
            this.minecraft.getWindow(),
            InputConstants.CURSOR_NORMAL,
            this.xpos,
            this.ypos
        );
    }
}
