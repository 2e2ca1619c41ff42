package net.selvotec.mod.diana

import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerSessionData
import net.selvotec.mod.utils.events.impl.game.GameCloseEvent

/** What the Diana trackers do when the game closes. */
object DianaTracker {
    /** Runs before DataManager saves everything, so the emptied session tracker is what gets saved. */
    fun onGameClose(@Suppress("UNUSED_PARAMETER") event: GameCloseEvent) {
        if (Trackers.resetSessionOnGameRestart) DataManager.dianaTrackerSessionData = DianaTrackerSessionData()
    }
}
