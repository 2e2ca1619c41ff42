/*
 * Sends each game tick event to PetReader.onTick, but only after register has been called.
 */
package net.selvotec.mod.diana.guide.menus

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent

object SboEvent_9_PetReader_SboEventRegister {
    fun register() {
        SBOEvent.on(TickEvent::class, 1) { e -> PetReader.onTick(e) }

    }
}
