/*
 * Binds three BurrowParticleClock handlers, for particle packets, ticks and world changes, through
 * SBOEvent.on, each at priority 1.
 */
package net.selvotec.mod.diana.burrows

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent

/**
 * SBOEvent bindings for [net.selvotec.mod.diana.burrows.BurrowParticleClock].
 */
object SboEvent_19_BurrowParticleClock_SboEventRegister {
    /**
     * The bindings exist only once this runs, and each handler is passed as a method reference on
     * the BurrowParticleClock object.
     */
    fun register() {
        SBOEvent.on(ParticleReceiveEvent::class, priority = 1, handler = BurrowParticleClock::onParticleReceive)
        SBOEvent.on(TickEvent::class, priority = 1, handler = BurrowParticleClock::onTick)
        SBOEvent.on(WorldChangeEvent::class, priority = 1, handler = BurrowParticleClock::onWorldChange)
    }
}
