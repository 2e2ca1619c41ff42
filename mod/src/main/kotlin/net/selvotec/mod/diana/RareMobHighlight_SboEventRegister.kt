/*
 * After register(), each tick event reaches RareMobHighlight.onTick at priority 1, rebuilding the
 * glow colours.
 */
package net.selvotec.mod.diana

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent

/**
 * SBOEvent bindings for [RareMobHighlight].
 */
object RareMobHighlight_SboEventRegister {
    fun register() {
        SBOEvent.on(TickEvent::class, priority = 1, handler = RareMobHighlight::onTick)
    }
}
