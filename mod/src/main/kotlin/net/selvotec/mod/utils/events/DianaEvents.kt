package net.selvotec.mod.utils.events

import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.impl.diana.BurrowDugEvent
import net.selvotec.mod.utils.events.impl.game.ChatMessageEvent

/** Diana events the server tells in chat, sent on as their own events. */
object DianaEvents {
    private val BURROW_DUG = Regex("^You (?:dug out a Griffin Burrow|finished the Griffin burrow chain)! \\((\\d+)/(\\d+)\\)$")

    fun onChatMessage(event: ChatMessageEvent) {
        val match = BURROW_DUG.find(TextUtil.removeFormatting(event.message.string).trim()) ?: return
        SBOEvent.emit(BurrowDugEvent(match.groupValues[1].toInt(), match.groupValues[2].toInt()))
    }
}
