/*
 * Sends each sound-play event to MuteBuggedSpadeSounds.onPlaySound at priority 1; nothing reaches
 * it before register() runs.
 */
package net.selvotec.mod.diana

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.PlaySoundEvent

/**
 * SBOEvent bindings for [MuteBuggedSpadeSounds].
 */
object MuteBuggedSpadeSounds_SboEventRegister {
    fun register() {
        SBOEvent.on(PlaySoundEvent::class, priority = 1, handler = MuteBuggedSpadeSounds::onPlaySound)
    }
}
