/*
 * Registers the slash commands for Diana tracking, each with a handler that runs when the command
 * is typed. The three reset commands change nothing directly: the stats and event tracker resets
 * only happen in the callback passed to ConfirmGui.confirmReset, and the session reset is handed
 * to DianaLoot.askResetSession. The legacy look command records that the question was answered,
 * saves it, optionally switches every tracker to the legacy look, and then refreshes the trackers.
 */
package net.selvotec.mod.diana.tracker

import java.util.Locale

import net.selvotec.mod.guis.ConfirmGui
import net.selvotec.mod.overlays.DianaLoot
import net.selvotec.mod.overlays.DianaStats
import net.selvotec.mod.settings.Settings
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.medal.MedalIntegration

/* --- The /sbo* command surface of Diana tracking --- */
object Commands {
    fun register() {
        Register.command("sboresetsession", emptyArray()) {
            DianaLoot.askResetSession()
        }

        // Tab completion offers yes and no only while no argument is typed yet, and nothing after
        // that.
        Register.command("sbolegacylook", emptyArray(), "yes|no", { args ->
            if (args.isEmpty()) listOf("yes", "no") else emptyList()
        }) { args ->
            val legacy = when (args.firstOrNull()?.lowercase(Locale.ROOT)) {
                "yes" -> true
                "no" -> false
                else -> {
                    Chat.chat("§6[SBO] §7Use §e/sbolegacylook yes §7for the old tracker look or §e/sbolegacylook no §7to keep the new one.")
                    // Any other answer, or none at all, returns here before trackerLookAnswered is
                    // set or saved.
                    return@command
                }
            }

            DataManager.sboData.trackerLookAnswered = true
            DataManager.save(DataManager::sboData)

            if (legacy) {
                // Yes marks every TrackerLook entry as legacy, while no leaves the existing
                // per-tracker set unchanged.
                Trackers.legacyTrackers = Trackers.TrackerLook.entries.toSet()
                Settings.save()
                Chat.chat("§6[SBO] §aAll trackers use the legacy look now. §7Change it per tracker in Trackers > Tracker Legacy Look.")
            } else {
                Chat.chat("§6[SBO] §aKeeping the new tracker look. §7You can still switch in Trackers > Tracker Legacy Look.")
            }

            // This runs for both yes and no, so the trackers refresh after either answer.
            Trackers.onTrackerLookChanged()
        }

        Register.command("sboresetmayortracker", emptyArray()) {
            ConfirmGui.confirmReset("Reset the event tracker?", "The tracker of this Diana event starts from zero, what it has now is kept in the past events.") {
                MayorReset.reset(true)
            }
        }

        Register.command("sboresetstatstracker", emptyArray()) {
            ConfirmGui.confirmReset("Reset the stats tracker?", "Mobs since Inquisitor, Inquisitors since Chimera and the other counters start from zero, so does the session timer.") {
                DataManager.sboData.mobsSinceInq = 0
                DataManager.sboData.inqsSinceChim = 0
                DataManager.sboData.minotaursSinceStick = 0
                DataManager.sboData.champsSinceRelic = 0
                DataManager.sboData.inqsSinceLsChim = 0

                DataManager.save(DataManager::sboData)
                SboTimerManager.timerSession.reset()

                // updateLines is called last, after the five counters are zeroed and saved and the
                // session timer is reset.
                DianaStats.updateLines()
            }
        }

        // Completion lists CLIP_NAMES only for the first argument, and with no argument testClip
        // receives null.
        Register.command("sbotestmedalclip", arrayOf("sbomedaltest"), "clip", { args ->
            if (args.isEmpty()) MedalIntegration.CLIP_NAMES else emptyList()
        }) { args ->
            MedalIntegration.testClip(args.firstOrNull())
        }
    }
}
