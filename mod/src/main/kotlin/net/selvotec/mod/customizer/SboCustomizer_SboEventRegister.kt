/*
 * register hooks SboCustomizer's world-change and disconnect handlers into SBOEvent. The handlers
 * get nothing until register has been called.
 */
package net.selvotec.mod.customizer

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

object SboCustomizer_SboEventRegister {
    fun register() {
        SBOEvent.on(WorldChangeEvent::class, 1) { SboCustomizer.onWorldChange(it) }
        SBOEvent.on(DisconnectEvent::class, 1) { SboCustomizer.onDisconnect(it) }
    }
}
