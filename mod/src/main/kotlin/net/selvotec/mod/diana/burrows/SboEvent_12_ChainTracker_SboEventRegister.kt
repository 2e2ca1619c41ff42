/*
 * Binds ChainTracker's handlers for world changes and ticks to those event classes through
 * SBOEvent.on, both at priority 1; the bindings are made only when register runs.
 */
package net.selvotec.mod.diana.burrows

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

/**
 * SBOEvent bindings for [net.selvotec.mod.diana.burrows.ChainTracker].
 */
object SboEvent_12_ChainTracker_SboEventRegister {
    fun register() {
        SBOEvent.on(WorldChangeEvent::class, priority = 1, handler = ChainTracker::onWorldChange)
        SBOEvent.on(TickEvent::class, priority = 1, handler = ChainTracker::onTick)
    }
}
