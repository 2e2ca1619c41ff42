package net.selvotec.mod.utils.data

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.GameCloseEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

/** Saves all data when the world changes and when the game closes. */
object DataManager_SboEventRegister {
    fun register() {
        SBOEvent.on(WorldChangeEvent::class, priority = 1) { DataManager.saveAll() }
        SBOEvent.on(GameCloseEvent::class, priority = 1) { DataManager.saveAll() }
    }
}
