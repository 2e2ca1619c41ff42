package net.selvotec.mod.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.selvotec.guilib.fabric.GuiLib;
import net.selvotec.guilib.fabric.GuiLibScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps the cursor in place around short grabs while a GuiLibScreen is current. {@code grabMouse}
 * records the pre-grab position; when the mouse is released again within the grace window and a
 * GuiLibScreen is current, that position is restored. */
@Mixin(MouseHandler.class)
final class MouseHandlerMixin {

    /** Nanoseconds a release may trail the matching grab and still restore the position. */
    @Unique private static final long sbo$RESTORE_WITHIN_NS = 500_000_000L;

    @Shadow @Final private Minecraft minecraft;
    @Shadow private double xpos;
    @Shadow private double ypos;
    @Shadow private boolean mouseGrabbed;

    @Unique private double sbo$lastX;
    @Unique private double sbo$lastY;
    @Unique private long sbo$grabbedAt;

    @Inject(method = "grabMouse", at = @At("HEAD"))
    private void sbo$rememberPosition(CallbackInfo ci) {
        // Only a first grab of an active window is recorded. A repeated grab while already grabbed
        // would overwrite the saved pre-grab position.
        if (!mouseGrabbed && minecraft.isWindowActive()) {
            sbo$lastX = xpos;
            sbo$lastY = ypos;
            sbo$grabbedAt = System.nanoTime();
        }
    }

    @Inject(method = "releaseMouse", at = @At("TAIL"))
    private void sbo$restorePosition(CallbackInfo ci) {
        // The timestamps are subtracted rather than compared directly. For example, a release 0.3
        // s after the grab gives 300_000_000 ≤ 500_000_000, so the position is restored.
        if (System.nanoTime() - sbo$grabbedAt > sbo$RESTORE_WITHIN_NS) return;
        if (!(GuiLib.INSTANCE.currentScreen() instanceof GuiLibScreen)) return;
        // Zeroing marks the recorded grab as used.
        sbo$grabbedAt = 0L;
        xpos = sbo$lastX;
        ypos = sbo$lastY;
        // This moves the window's cursor too. Setting xpos and ypos alone changes only the
        // handler's own idea of the position.
        InputConstants.releaseMouse(minecraft.getWindow(), xpos, ypos);
    }
}
