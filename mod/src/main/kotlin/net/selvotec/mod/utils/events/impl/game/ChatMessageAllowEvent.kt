package net.selvotec.mod.utils.events.impl.game

import net.minecraft.network.chat.Component

/** Listeners clear isAllowed to hide the message. */
class ChatMessageAllowEvent(val message: Component, allowed: Boolean) {
    var isAllowed = allowed
}
