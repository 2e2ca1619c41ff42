/*
 * Plays a sound by id in the master channel at pitch 1, unlooped and with no distance falloff.
 */
package net.selvotec.mod.utils

import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.sounds.SoundSource
import net.minecraft.resources.Identifier

/** Plays the sounds chosen in the sound settings ("" plays none). */
object SoundHandler {
    fun playCustomSound(sound: String, volume: Float) {
        if (sound.isBlank() || volume <= 0f) return
        // Split at the first colon, "minecraft:entity.player.levelup" gives namespace minecraft
        // and path entity.player.levelup; a name without a colon gets the sbo namespace.
        val id = if (':' in sound) Identifier(sound.substringBefore(':'), sound.substringAfter(':')) else Identifier("sbo", sound)
        Minecraft.getInstance().soundManager.play(SimpleSoundInstance(
            id, SoundSource.MASTER, volume, 1f, SoundInstance.createUnseededRandom(),
            false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true
        ))
    }
}
