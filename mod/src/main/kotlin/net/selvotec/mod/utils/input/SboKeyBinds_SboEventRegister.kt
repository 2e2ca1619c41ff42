package net.selvotec.mod.utils.input

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent

/** SBOEvent bindings for [SboKeyBinds]: its keys are checked each tick. */
object SboKeyBinds_SboEventRegister {
    fun register() {
        SBOEvent.on(TickEvent::class, priority = 1, handler = SboKeyBinds::onTick)
    }
}
