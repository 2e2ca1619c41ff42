/*
 * Binds ServerStats to SBOEvent at priority 1: each set-time packet refines its tick-length
 * estimate, and each world change resets it to the default.
 */
package net.selvotec.mod.utils.game

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.events.impl.packets.SetTimeReceiveEvent

/**
 * SBOEvent bindings for [ServerStats].
 */
object ServerStats_SboEventRegister {
    fun register() {
        SBOEvent.on(SetTimeReceiveEvent::class, priority = 1, handler = ServerStats::onSetTime)
        SBOEvent.on(WorldChangeEvent::class, priority = 1, handler = ServerStats::onWorldChange)
    }
}
