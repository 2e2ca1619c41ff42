/*
 * Replaces the client's right-click cooldown after each item use. The injection runs inside
 * startUseItem right after the game writes rightClickDelay, so FastAotv's value overwrites the
 * game's. A result of -1 keeps the game's delay.
 */
package net.selvotec.mod.mixin;

import net.minecraft.client.Minecraft;
import net.selvotec.mod.qol.FastAotv;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The right-click delay the game sets on using an item takes {@link FastAotv#delay} when that is not -1. */
@Mixin(Minecraft.class)
abstract class UseDelayMixin {
    @Shadow private int rightClickDelay;

    /**
     * Shift AFTER on the PUTFIELD matters: running before the write would let the game's
     * assignment overwrite ours.
     */
    @Inject(method = "startUseItem", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;rightClickDelay:I", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void sbo$fastAotv(CallbackInfo ci) {
        int delay = FastAotv.delay(((Minecraft) (Object) this).player);
        if (delay != -1) rightClickDelay = delay;
    }
}
