/*
 * Binds three ArrowGuessBurrow handlers, for received particle packets, ticks and dug burrows, to
 * those event classes through SBOEvent.on, each at priority 1.
 */
package net.selvotec.mod.diana.guesses

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.diana.BurrowDugEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent

/**
 * SBOEvent bindings for [net.selvotec.mod.diana.guesses.ArrowGuessBurrow].
 */
object SboEvent_16_ArrowGuessBurrow_SboEventRegister {
    /**
     * Nothing is bound until this runs, and each handler is an ArrowGuessBurrow method reference.
     */
    fun register() {
        SBOEvent.on(ParticleReceiveEvent::class, priority = 1, handler = ArrowGuessBurrow::onReceiveParticle)
        SBOEvent.on(TickEvent::class, priority = 1, handler = ArrowGuessBurrow::onTick)
        SBOEvent.on(BurrowDugEvent::class, priority = 1, handler = ArrowGuessBurrow::onBurrowDug)
    }
}
