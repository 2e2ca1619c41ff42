package net.selvotec.mod.diana

import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.utils.events.impl.game.PlaySoundEvent
import net.selvotec.mod.utils.game.World

object MuteBuggedSpadeSounds {

    fun init() {}

    /**
     * Cancels only music sounds, in the hub, while DianaState.hasSpade is set; every other sound
     * passes through.
     */
    fun onPlaySound(event: PlaySoundEvent) {
        if (!Burrows.muteBuggedSpadeSounds || !World.isInHub() || !DianaState.hasSpade) return

        val soundEvent = event.sound

        // genuine music plays at default pitch and volume without a position
        val real = soundEvent.pitch == 1f &&
            soundEvent.volume == 1f &&
            soundEvent.x == 0.0 &&
            soundEvent.y == 0.0 &&
            soundEvent.z == 0.0

        // The namespace is stripped so ids match the "music" prefix check.
        val id = soundEvent.identifier.toString().replace("minecraft:", "")

        if (id.startsWith("music") && !real) {
            event.isCanceled = true
        }
    }
}
