/*
 * Subscribes ModConflicts.onWorldChange to each WorldChangeEvent at priority 1, once register()
 * runs.
 */
package net.selvotec.mod.general

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

object ModConflicts_SboEventRegister {
    fun register() {
        SBOEvent.on(WorldChangeEvent::class, 1) { ModConflicts.onWorldChange(it) }
    }
}
