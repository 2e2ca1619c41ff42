package net.selvotec.mod.utils.data

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.overlays.CrownOfAvarice
import net.selvotec.mod.overlays.DianaLoot
import net.selvotec.mod.overlays.DianaMobs
import net.selvotec.mod.overlays.DianaStats
import net.selvotec.mod.overlays.MagicFind
import net.selvotec.mod.settings.categories.Debug
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register

object AlphaData {
    private var checkQueued = false

    // Queues a single switch check for the next tick; repeated calls before it runs are ignored
    fun check() {
        SBOKotlin.mc.execute {
            // already queued for the next tick, skip
            if (checkQueued) return@execute
            checkQueued = true
            Register.onTick(1) {
                it()
                // Cleared before the switch runs, so a check raised during it can queue a new one.
                checkQueued = false
                switchIfNeeded()
            }
        }
    }

    private fun switchIfNeeded() {
        // Alpha data needs both the debug setting and an alpha network report; if either is false,
        // main data is used.
        val wantAlpha = Debug.separateAlphaData && HypixelModApi.isAlpha
        // Already on the wanted data, so there is no swap, overlay refresh or chat message.
        if (wantAlpha == DataManager.alphaActive) return
        // pause the timers around the data swap
        SboTimerManager.beforeTrackerSwap()
        DataManager.switchAlphaData(wantAlpha)
        SboTimerManager.afterTrackerSwap()
        // refresh the overlays with the newly active data
        DianaStats.updateLines()
        MagicFind.updateLines()
        DianaMobs.updateLines()
        DianaLoot.updateLines()
        CrownOfAvarice.updateLines()
        if (wantAlpha) {
            Chat.chat("§6[SBO] §eAlpha Network: using separate tracker data, your main data stays untouched.")
        } else {
            Chat.chat("§6[SBO] §eSwitched back to your main tracker data.")
        }
    }
}
