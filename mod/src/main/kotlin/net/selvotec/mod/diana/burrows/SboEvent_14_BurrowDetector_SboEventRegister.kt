/*
 * Binds BurrowDetector's handlers for dug burrows and received particle packets to those event
 * classes through SBOEvent.on, both at priority 1; nothing is bound until register runs.
 */
package net.selvotec.mod.diana.burrows

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.diana.BurrowDugEvent
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent

/**
 * SBOEvent bindings for [net.selvotec.mod.diana.burrows.BurrowDetector].
 */
object SboEvent_14_BurrowDetector_SboEventRegister {
    fun register() {
        SBOEvent.on(BurrowDugEvent::class, priority = 1, handler = BurrowDetector::onBurrowDug)
        SBOEvent.on(ParticleReceiveEvent::class, priority = 1, handler = BurrowDetector::onParticleReceive)
    }
}
