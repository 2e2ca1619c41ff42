/*
 * Passes each chat line that starts with "RARE DROP! ", once § codes and outer spaces are removed,
 * to the drop tracking: three named drops get their own call, and any other goes to onChatDrop as
 * the raw line.
 */
package net.selvotec.mod.utils.chat

import net.selvotec.mod.diana.tracker.RareDrops
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.impl.game.ChatMessageEvent

/** Hands the server's drop lines to the drop tracking. */
object ChatHandler {
    private val RARE_DROP = Regex("^RARE DROP! .+")

    fun onChatMessage(event: ChatMessageEvent) {
        val line = event.message.string
        if (!RARE_DROP.matches(TextUtil.removeFormatting(line).trim())) return
        when {
            "Braided Griffin Feather" in line -> RareDrops.onBraidedFeather()
            "Mythological Dye" in line -> RareDrops.onMythologicalDye()
            "Myth the Fish" in line -> RareDrops.onMythTheFish()
            else -> RareDrops.onChatDrop(line)
        }
    }
}
