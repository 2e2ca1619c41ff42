package net.selvotec.mod.utils.events.impl.game

import net.minecraft.client.resources.sounds.SoundInstance

/** Listeners set isCanceled to keep the sound from playing. */
class PlaySoundEvent(val sound: SoundInstance) {
    var isCanceled = false
}
