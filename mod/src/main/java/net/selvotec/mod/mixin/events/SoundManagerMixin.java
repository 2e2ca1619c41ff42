/*
 * Hooks the head of SoundManager.play. Each call wraps its SoundInstance in a new PlaySoundEvent
 * and emits it on the SBOEvent bus. The event's cancel flag is read only after emit returns, and a
 * set flag ends play before any of its own work.
 */
package net.selvotec.mod.mixin.events;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.game.PlaySoundEvent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Emits PlaySoundEvent before a sound plays; a listener that cancels it keeps it from playing. */
@Mixin(SoundManager.class)
final class SoundManagerMixin {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void sbo$onPlay(SoundInstance sound, CallbackInfo ci) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        SBOEvent.INSTANCE.emit(event);
        if (event.isCanceled()) ci.cancel();
    }
}
