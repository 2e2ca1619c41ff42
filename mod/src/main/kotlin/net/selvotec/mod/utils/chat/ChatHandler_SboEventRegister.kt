/*
 * Binds ChatHandler.onChatMessage to every chat message event, at priority 1, when register runs.
 */
package net.selvotec.mod.utils.chat

import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.ChatMessageEvent

/**
 * SBOEvent bindings for [ChatHandler].
 */
object ChatHandler_SboEventRegister {
    fun register() {
        SBOEvent.on(ChatMessageEvent::class, priority = 1, handler = ChatHandler::onChatMessage)
    }
}
