/*
 * Once register is called, SpadeGuessOptimizer.onWorldChange is bound to WorldChangeEvent on the
 * SBOEvent bus at priority 1.
 */
package net.selvotec.mod.diana.guesses

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

/**
 * SBOEvent bindings for [SpadeGuessOptimizer].
 */
object SpadeGuessOptimizer_SboEventRegister {
    fun register() {
        SBOEvent.on(WorldChangeEvent::class, priority = 1, handler = SpadeGuessOptimizer::onWorldChange)
    }
}
