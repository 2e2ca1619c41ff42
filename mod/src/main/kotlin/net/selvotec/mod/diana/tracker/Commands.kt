/*
 * Registers the Diana chat commands with their handlers. Some handlers only open a screen, ask for
 * a session reset or start a test clip. Others change stored data in DataManager, save it and then
 * rebuild the affected overlay's lines. The three tracker resets ask for confirmation in a
 * ConfirmGui dialog before doing anything.
 */
package net.selvotec.mod.diana.tracker

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.guis.ConfirmGui
import net.selvotec.mod.guis.EventsGui
import net.selvotec.mod.overlays.DianaLoot
import net.selvotec.mod.overlays.DianaStats
import net.selvotec.mod.overlays.MagicFind
import net.selvotec.mod.settings.Settings
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.medal.MedalIntegration

/**
 * Diana commands. Resets and trackers.
 */
object Commands {
    fun register() {
        Register.command("sboevents", arrayOf()) {
            // The events screen is opened inside mc.schedule rather than directly in the handler,
            // which defers it to the client's scheduled execution.
            SBOKotlin.mc.schedule { EventsGui.open() }
        }

        Register.command("sboresetsession", arrayOf()) {
            DianaLoot.askResetSession()
        }

        // Sets the tracker look and marks the look question as answered.
        Register.command("sbolegacylook", arrayOf(), "yes|no", { if (it.isEmpty()) listOf("yes", "no") else emptyList() }) { args ->
            val legacy = when (args.firstOrNull()?.lowercase()) {
                "yes" -> true
                "no" -> false
                else -> {
                    // Any argument other than yes or no, including none, ends up here: it only
                    // prints usage and returns, so the look question stays unanswered and nothing
                    // is saved.
                    Chat.chat("§6[SBO] §7Use §e/sbolegacylook yes §7for the old tracker look or §e/sbolegacylook no §7to keep the new one.")
                    return@command
                }
            }
            // Both yes and no mark the question answered and save it. Only yes changes the tracker
            // settings.
            DataManager.sboData.trackerLookAnswered = true
            DataManager.save(DataManager::sboData)
            if (legacy) {
                // Yes turns on the legacy look for every TrackerLook entry at once. Single
                // trackers can be switched back later in the settings.
                Trackers.legacyTrackers = Trackers.TrackerLook.entries.toSet()
                Settings.save()
                Chat.chat("§6[SBO] §aAll trackers use the legacy look now. §7Change it per tracker in Trackers > Tracker Legacy Look.")
            } else {
                Chat.chat("§6[SBO] §aKeeping the new tracker look. §7You can still switch in Trackers > Tracker Legacy Look.")
            }
            // Runs after either answer, so the trackers reapply their look even when the new one
            // is kept.
            Trackers.onTrackerLookChanged()
        }

        Register.command("sboresetmayortracker", arrayOf()) {
            ConfirmGui.confirmReset(
                "Reset the event tracker?",
                "The tracker of this Diana event starts from zero, what it has now is kept in the past events."
            ) {
                MayorReset.reset(true, true)
            }
        }

        Register.command("sboresetstatstracker", arrayOf()) {
            ConfirmGui.confirmReset(
                "Reset the stats tracker?",
                "Mobs since Inquisitor, Inquisitors since Chimera and the other counters start from zero, so does the session timer."
            ) {
                // The five counters are zeroed first and sdaved together in one call. After that
                // the session timer restarts and the stats overlay is rebuilt from the zeroed
                // values.
                DataManager.dianaStatsData.mobsSinceInq = 0
                DataManager.dianaStatsData.inqsSinceChim = 0
                DataManager.dianaStatsData.minotaursSinceStick = 0
                DataManager.dianaStatsData.champsSinceRelic = 0
                DataManager.dianaStatsData.inqsSinceLsChim = 0
                DataManager.save(DataManager::dianaStatsData)
                SboTimerManager.timerSession.reset()
                DianaStats.updateLines()
            }
        }

        Register.command("sboresetmftracker", arrayOf()) {
            ConfirmGui.confirmReset(
                "Reset the Magic Find tracker?",
                "The highest Magic Find of every rare drop starts from zero."
            ) {
                // All eight highest Magic Find values are zeroed before one save. Then the Magic
                // Find overlay is redrawn and a confirmation is printed, which the stats reset
                // does not do.
                DataManager.dianaStatsData.highestChimMagicFind = 0
                DataManager.dianaStatsData.highestStickMagicFind = 0
                DataManager.dianaStatsData.highestFoodMagicFind = 0
                DataManager.dianaStatsData.highestLootingMagicFind = 0
                DataManager.dianaStatsData.highestWoolMagicFind = 0
                DataManager.dianaStatsData.highestCoreMagicFind = 0
                DataManager.dianaStatsData.highestStingerMagicFind = 0
                DataManager.dianaStatsData.highestRelicMagicFind = 0
                DataManager.save(DataManager::dianaStatsData)
                MagicFind.updateLines()
                Chat.chat("§6[SBO] §aMagic Find tracker has been reset.")
            }
        }

        // Triggers a test Medal clip, optionally for the given clip name.
        Register.command("sbotestmedalclip", arrayOf("sbomedaltest"), "clip", { if (it.isEmpty()) MedalIntegration.CLIP_NAMES else emptyList() }) { args ->
            MedalIntegration.testClip(args.firstOrNull())
        }
    }
}
