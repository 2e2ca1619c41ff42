/*
 * Binds HubBoundsScan's disconnect and render handlers to those event classes through SBOEvent.on,
 * both at priority 1; the bindings are made only when register runs.
 */
package net.selvotec.mod.diana.guesses

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.render.RenderEvent

/**
 * SBOEvent bindings for [net.selvotec.mod.diana.guesses.HubBoundsScan].
 */
object SboEvent_13_HubBoundsScan_SboEventRegister {
    fun register() {
        SBOEvent.on(DisconnectEvent::class, priority = 1, handler = HubBoundsScan::onDisconnect)
        SBOEvent.on(RenderEvent::class, priority = 1, handler = HubBoundsScan::onRender)
    }
}
