/*
 * Subscribes DianaEvents.onChatMessage to every ChatMessageEvent at priority 1 once register is
 * called.
 */
package net.selvotec.mod.utils.events

import net.selvotec.mod.utils.events.impl.game.ChatMessageEvent

/**
 * SBOEvent bindings for [DianaEvents].
 */
object DianaEvents_SboEventRegister {
    fun register() {
        SBOEvent.on(ChatMessageEvent::class, priority = 1, handler = DianaEvents::onChatMessage)
    }
}
