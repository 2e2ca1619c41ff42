/*
 * Forwards world-change, disconnect and game-close events from SBOEvent to the matching CloudSync
 * handlers, passing each event object through unchanged; nothing is forwarded until register() is
 * called.
 */
package net.selvotec.mod.utils.data.cloud

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.game.GameCloseEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

object CloudSync_SboEventRegister {
    fun register() {
        SBOEvent.on<WorldChangeEvent>(1) {
            CloudSync.onWorldChange(it)
        }

        SBOEvent.on<DisconnectEvent>(1) {
            CloudSync.onDisconnect(it)
        }

        SBOEvent.on<GameCloseEvent>(1) {
            CloudSync.onGameClose(it)
        }
    }
}
