package net.selvotec.mod.utils

import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.resources.Identifier

/** Plays the sounds chosen in the sound settings ("" plays none). */
object SoundHandler {
    fun playCustomSound(sound: String, volume: Float) {
        if (sound.isBlank() || volume <= 0f) return
        val id = if (':' in sound) Identifier(sound.substringBefore(':'), sound.substringAfter(':')) else Identifier("sbo", sound)
        Minecraft.getInstance().soundManager.play(object : SoundInstance {
            override fun getIdentifier() = id
            override fun getVolume() = volume
            override fun getPitch() = 1f
            override fun getX() = 0.0
            override fun getY() = 0.0
            override fun getZ() = 0.0
        })
    }
}
