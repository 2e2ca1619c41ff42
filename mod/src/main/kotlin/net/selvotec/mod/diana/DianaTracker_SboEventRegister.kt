package net.selvotec.mod.diana

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.GameCloseEvent

/**
 * Registers the SBO event handlers for [DianaTracker].
 */
object DianaTracker_SboEventRegister {
    /**
     * Must be called for DianaTracker to receive game-close events at all.
     */
    fun register() {
        SBOEvent.on(GameCloseEvent::class, 2) { e -> DianaTracker.onGameClose(e) }
    }
}
