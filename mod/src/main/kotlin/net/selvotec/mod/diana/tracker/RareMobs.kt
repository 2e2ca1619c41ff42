/*
 * Counts Diana mob spawns and keeps the "mobs since" counters, last-spawn times and back-to-back
 * flags in DianaStatsData. countSpawn sends rare mobs to onRareSpawn, which plays a sound, shows a
 * title, schedules a party message, reports how long the mob took and checks for a b2b. countMob
 * raises the counters of all rare mobs together. Each rare mob's counter must be read by
 * announceB2b before onRareSpawn resets it to zero.
 */
package net.selvotec.mod.diana.tracker

import net.selvotec.mod.diana.DianaMobDetect
import net.selvotec.mod.diana.DropMessages
import net.selvotec.mod.diana.achievements.AchievementManager
import net.selvotec.mod.settings.categories.Drops
import net.selvotec.mod.settings.categories.RareMobs as RareMobSettings
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData
import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.time.TimeUtil
import kotlin.reflect.KMutableProperty1

object RareMobs {

    /**
     * Names that match no known mob only produce a chat warning; they are not tracked.
     */
    fun countSpawn(mob: String) {
        if (mob in rareMobs) {
            onRareSpawn(mob, rareMobs.getValue(mob))
        } else {
            if (mob == "Minos Champion") {
                DataManager.dianaStatsData.champsSinceRelic++
                Tracker.trackMob(mob)
            } else if (mob == "Minotaur") {
                DataManager.dianaStatsData.minotaursSinceStick++
                if (DataManager.dianaStatsData.minotaursSinceStick >= 2) DataManager.dianaStatsData.b2bStick = false
                Tracker.trackMob(mob)
            } else if (mob in plainMobs) {
                Tracker.trackMob(mob)
            } else {
                Chat.chat("§6[SBO] §cUnknown diana mob spawned: $mob. Please report this.")
            }
        }
    }

    /**
     * Adds amount to every rare mob's counter. For example, after a King the counter is 0;
     * countMob(1) makes it 1 and a second countMob(1) makes it 2, which clears b2bKing.
     */
    fun countMob(amount: Int) {
        for (rare in rareMobs.values) {
            rare.mobsSince.setValue(rare.mobsSince.getValue() + amount)
            if (rare.mobsSince.getValue() >= 2) rare.b2b.setValue(false)
        }
    }

    private fun onRareSpawn(name: String, rare: RareMob) {
        // Read before Tracker.trackMob, so it is the count before this spawn.
        val previousCount = Counters.totalCount(toItemId(name))
        DianaMobDetect.onRareSpawn(name)
        Tracker.trackMob(name)
        rare.countForDrops(DataManager.dianaStatsData)

        val mobsSince = rare.mobsSince.getValue()

        // Inquisitor has no entry here, so it spawns without a sound.
        spawnSounds[name]?.let { (sound, volume) -> DropAnnouncer.playSound(sound, volume) }
        with(RareMobSettings) {
            // If the three times add up to zero, no title is shown.
            if (rareMobTitleFadeInTime + rareMobTitleStayTime + rareMobTitleFadeOutTime > 0)
                Chat.showTitle("§c§l$name!", null, rareMobTitleFadeInTime, rareMobTitleStayTime, rareMobTitleFadeOutTime)
        }
        // Filled in now, so {since} is the count this spawn ends; sent 5 s later.
        val (text, key) = spawnTexts.getValue(name)
        // Only the first entry of the setting's array is used, with formatting removed.
        val spawnMessage = TextUtil.removeFormatting(DropMessages.getSpawnMessage(text()[0], key))
        // An empty message schedules nothing.
        if (spawnMessage.isNotEmpty()) TickScheduler.sleep(5000) { Chat.pc(spawnMessage) }

        if (Drops.sendSinceMessage) {
            // A lastDate of 0 means no earlier spawn was recorded, so the time part is left out.
            val timeText = if (rare.lastDate.getValue() != 0L) {
                val elapsed = DataManager.dianaTrackerTotalData.items.TIME - rare.lastDate.getValue()
                " and §c${TimeUtil.formatTime(elapsed)} §e"
            } else " "
            Chat.chat("§6[SBO] §eTook §c${mobsSince} §eMobs${timeText}to get ${rare.sinceName}!")
        }

        // Stored only after elapsed has been computed from the old value.
        rare.lastDate.setValue(DataManager.dianaTrackerTotalData.items.TIME)

        // Needs the counter before the reset below. since == 1 means only this spawn was counted
        // since the last one.
        announceB2b(rare.b2bName, mobsSince, previousCount, rare.b2b, rare.b2bAch, rare.b2b2bAch)

        rare.mobsSince.setValue(0)
    }

    fun announceB2b(
        name: String, since: Int, previousCount: Int,
        b2b: KMutableProperty1<DianaStatsData, Boolean>,
        b2bAch: Int?, b2b2bAch: Int?
    ): Boolean {
        // Trace: previousCount 3, since 1 and the flag off gives "b2b", sets the flag and returns
        // true. The next spawn with since 1 gives "b2b2b". A spawn with since 2 clears the flag
        // and returns false.
        if (previousCount < 1 || since >= 2) b2b.setValue(false)
        if (since == 1 && previousCount >= 1) {
            // The b2b2b branch keeps the flag set, so further spawns with since 1 also report
            // b2b2b.
            if (b2b.getValue() && previousCount >= 2) {
                Chat.chat("§6[SBO] §cb2b2b $name!")
                b2b2bAch?.let { AchievementManager.unlockAchievement(it) }
            }
            else {
                Chat.chat("§6[SBO] §cb2b $name!")
                b2bAch?.let { AchievementManager.unlockAchievement(it) }
                b2b.setValue(true)
            }
            return true
        }
        return false
    }

    /**
     * Keys are the spawn names. The first argument is the name used in b2b messages, so "Minos
     * Inquisitor" is announced as "Inquisitor". The two numbers become b2bAch and b2b2bAch.
     */
    private val rareMobs = mapOf<String, RareMob>(
        "King Minos" to RareMob(
            "King Minos", "a King", DianaStatsData::mobsSinceKing, DianaStatsData::lastKingDate,
            DianaStatsData::b2bKing, 87, 117, {
            // Runs with DianaStatsData as receiver and clears a drop's b2b flag once two or more
            // of this mob have come since that drop.
            kingSinceWool++
            if (kingSinceWool >= 2) b2bWool = false
        }
        ),
        "Manticore" to RareMob(
            "Manticore", "a Manticore", DianaStatsData::mobsSinceManti, DianaStatsData::lastMantiDate,
            DianaStatsData::b2bManti, 109, 110, {
            mantiSinceCore++
            mantiSinceStinger++
            if (mantiSinceCore >= 2) b2bCore = false
            if (mantiSinceStinger >= 2) b2bStinger = false
        }
        ),
        "Minos Inquisitor" to RareMob(
            "Inquisitor", "a Minos Inquisitor", DianaStatsData::mobsSinceInq, DianaStatsData::lastInqDate,
            DianaStatsData::b2bInq, 6, 7, {
            inqsSinceChim++
            if (inqsSinceChim >= 2) b2bChim = false
        }
        ),
        "Sphinx" to RareMob(
            "Sphinx", "a Sphinx", DianaStatsData::mobsSinceSphinx, DianaStatsData::lastSphinxDate,
            DianaStatsData::b2bSphinx, 107, 108, {
            sphinxSinceFood++
            if (sphinxSinceFood >= 2) b2bFood = false
            sphinxSinceLooting++
            if (sphinxSinceLooting >= 2) b2bLooting = false
        }
        )
    )

    // The spawn message setting of each rare mob and its key in DropMessages.
    private val spawnTexts = mapOf<String, Pair<() -> Array<String>, String>>(
        "King Minos" to ({ RareMobSettings.announceKingText } to "king"),
        "Manticore" to ({ RareMobSettings.announceMantiText } to "manti"),
        "Minos Inquisitor" to ({ RareMobSettings.announceInqText } to "inq"),
        "Sphinx" to ({ RareMobSettings.announceSphinxText } to "sphinx"),
    )

    // The spawn sound of each rare mob that has one in soundSettings.json.
    private val spawnSounds = mapOf(
        "King Minos" to (SoundSettingsData::kingSound to SoundSettingsData::kingVolume),
        "Manticore" to (SoundSettingsData::mantiSound to SoundSettingsData::mantiVolume),
        "Sphinx" to (SoundSettingsData::sphinxSound to SoundSettingsData::sphinxVolume),
    )

    // countForDrops bumps the "since" counters of the drops this mob can give
    private class RareMob(
        val b2bName: String,
        val sinceName: String,
        val mobsSince: KMutableProperty1<DianaStatsData, Int>,
        val lastDate: KMutableProperty1<DianaStatsData, Long>,
        val b2b: KMutableProperty1<DianaStatsData, Boolean>,
        val b2bAch: Int,
        val b2b2bAch: Int,
        val countForDrops: DianaStatsData.() -> Unit
    )

    /**
     * These mobs are only passed to Tracker.trackMob, with no counters of their own.
     */
    private val plainMobs = setOf(
        "Gaia Construct",
        "Harpy",
        "Cretan Bull",
        "Stranded Nymph",
        "Siamese Lynxes",
        "Minos Hunter"
    )
}
