/*
 * Binds BurrowMap's game-close handler to GameCloseEvent through SBOEvent.on at priority 1, once
 * register is called.
 */
package net.selvotec.mod.diana.burrows

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.GameCloseEvent

/**
 * SBOEvent bindings for [net.selvotec.mod.diana.burrows.BurrowMap].
 */
object SboEvent_9_BurrowMap_SboEventRegister {
    fun register() {
        SBOEvent.on(GameCloseEvent::class, priority = 1, handler = BurrowMap::onGameClose)
    }
}
