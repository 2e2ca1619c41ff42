/*
 * Subscribes PreciseGuessBurrow to the SBOEvent bus once register is called: received particle
 * packets go to onReceiveParticle and game ticks go to onTick, both at priority 1.
 */
package net.selvotec.mod.diana.guesses

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent

/**
 * SBOEvent bindings for [PreciseGuessBurrow].
 */
object PreciseGuessBurrow_SboEventRegister {
    fun register() {
        SBOEvent.on(ParticleReceiveEvent::class, priority = 1, handler = PreciseGuessBurrow::onReceiveParticle)
        SBOEvent.on(TickEvent::class, priority = 1, handler = PreciseGuessBurrow::onTick)
    }
}
