package net.selvotec.mod.diana.tracker

import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerMayorData

/** Starts a new event tracker; the old one is kept in the past events unless it counted nothing. */
object MayorReset {
    fun reset(keepPast: Boolean, announce: Boolean) {
        val old = DataManager.dianaTrackerMayorData
        if (keepPast && !Counters.isEmpty(old)) {
            DataManager.pastDianaEventsData.events.add(old.snapshot())
            DataManager.save(DataManager::pastDianaEventsData)
        }
        DataManager.dianaTrackerMayorData = DianaTrackerMayorData()
        DataManager.save(DataManager::dianaTrackerMayorData)
        Tracker.redrawOverlays()
        if (announce) Chat.chat("§6[SBO] §eThe event tracker starts from zero.")
    }
}
