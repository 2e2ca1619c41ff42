/*
 * Tracks Diana mob spawns and keeps each rare mob's "mobs since" count, last spawn time and
 * back-to-back flag in DataManager.dianaStatsData. countSpawn sorts a mob name. A rare mob goes to
 * onRareSpawn, which tracks it, bumps its drop counters, prints the since message, stores the
 * time, announces b2b and then resets its count. Other known mobs are only tracked, with extra
 * counters for two of them. countMob adds mobs to every rare mob's count. Property references let
 * one code path read and write different stats fields through getValue and setValue.
 */
package net.selvotec.mod.diana.tracker

import kotlin.reflect.KMutableProperty1
import net.selvotec.mod.diana.DianaMobDetect
import net.selvotec.mod.diana.achievements.AchievementManager
import net.selvotec.mod.settings.categories.Drops
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData
import net.selvotec.mod.utils.time.TimeUtil

object RareMobs {
    fun countSpawn(mob: String) {
        if (rareMobs.containsKey(mob)) {
            onRareSpawn(mob, rareMobs.getValue(mob))
            return
        }

        when (mob) {
            "Minos Champion" -> {
                DataManager.dianaStatsData.champsSinceRelic += 1
                Tracker.trackMob(mob)
            }

            "Minotaur" -> {
                DataManager.dianaStatsData.minotaursSinceStick += 1
                // With two or more Minotaurs since the last stick, the next stick can no longer be
                // back-to-back, so the flag clears.
                if (DataManager.dianaStatsData.minotaursSinceStick >= 2) {
                    DataManager.dianaStatsData.b2bStick = false
                }
                Tracker.trackMob(mob)
            }

            in plainMobs -> Tracker.trackMob(mob)

            else -> Chat.chat("§6[SBO] §cUnknown diana mob spawned: $mob. Please report this.", false)
        }
    }

    fun countMob(amount: Int) {
        for (rare in rareMobs.values) {
            rare.mobsSince.let { setValue(it, getValue(it) + amount) }
            // Example: a count of 0 plus an amount of 2 gives 2, so that mob's b2b flag drops.
            if (getValue(rare.mobsSince) >= 2) setValue(rare.b2b, false)
        }
    }

    private fun onRareSpawn(mob: String, rare: RareMob) {
        // Read before Tracker.trackMob, so it holds the total from before this spawn, which
        // announceB2b needs.
        val previousCount = Counters.totalCount(mob.toItemId())
        DianaMobDetect.onRareSpawn(mob)
        Tracker.trackMob(mob)
        rare.countForDrops.invoke(DataManager.dianaStatsData)

        // Captured before the reset at the end, so the message and the b2b check see the count as
        // it was when the mob spawned.
        val mobsSince = getValue(rare.mobsSince)
        if (Drops.sendSinceMessage) {
            val lastDate = getValue(rare.lastDate)
            val time =
                if (lastDate != 0L) {
                    " and §c" + TimeUtil.formatTime(
                        DataManager.dianaTrackerTotalData.items.TIME - lastDate
                    ) + " §e"
                } else " "

            Chat.chat("§6[SBO] §eTook §c$mobsSince §eMobs${time}to get ${rare.sinceName}!", false)
        }
        setValue(rare.lastDate, DataManager.dianaTrackerTotalData.items.TIME)

        announceB2b(
            rare.b2bName, mobsSince, previousCount,
            rare.b2b, rare.b2bAch, rare.b2b2bAch
        )

        setValue(rare.mobsSince, 0)
    }

    /**
     * Counts as b2b for previousCount == 1 but not for previousCount == 0.
     */
    fun announceB2b(
        name: String,
        since: Int,
        previousCount: Int,
        b2b: KMutableProperty1<DianaStatsData, Boolean>,
        b2bAch: Int?,
        b2b2bAch: Int?,
    ): Boolean {
        // Traces: with since 1, previousCount 2 and the flag set, b2b2b is announced. With since 1
        // and previousCount 1, b2b is announced and the flag is set. With since 3, the flag clears
        // and false is returned.
        if (previousCount < 1 || since >= 2) {
            setValue(b2b, false)
        }
        if (since == 1 && previousCount >= 1) {
            if (getValue(b2b) && previousCount >= 2) {
                Chat.chat("§6[SBO] §cb2b2b $name!", false)
                b2b2bAch?.let(AchievementManager::unlockAchievement)
            } else {
                Chat.chat("§6[SBO] §cb2b $name!", false)
                b2bAch?.let(AchievementManager::unlockAchievement)
                setValue(b2b, true)
            }
            return true
        }
        return false
    }

    /**
     * Keys are spawn names as passed to countSpawn. The two numbers are the b2b and b2b2b
     * achievement ids given to AchievementManager.
     */
    private val rareMobs = mapOf(
        "King Minos" to RareMob(
            "King Minos", "a King",
            DianaStatsData::mobsSinceKing, DianaStatsData::lastKingDate, DianaStatsData::b2bKing,
            87, 117
        ) {
            // The block runs with DianaStatsData as its receiver when onRareSpawn invokes
            // countForDrops.
            kingSinceWool += 1
            if (kingSinceWool >= 2) b2bWool = false
        },
        "Manticore" to RareMob(
            "Manticore", "a Manticore",
            DianaStatsData::mobsSinceManti, DianaStatsData::lastMantiDate, DianaStatsData::b2bManti,
            109, 110
        ) {
            mantiSinceCore += 1
            mantiSinceStinger += 1
            if (mantiSinceCore >= 2) b2bCore = false
            if (mantiSinceStinger >= 2) b2bStinger = false
        },
        "Minos Inquisitor" to RareMob(
            "Inquisitor", "a Minos Inquisitor",
            DianaStatsData::mobsSinceInq, DianaStatsData::lastInqDate, DianaStatsData::b2bInq,
            6, 7
        ) {
            inqsSinceChim += 1
            if (inqsSinceChim >= 2) b2bChim = false
        },
        "Sphinx" to RareMob(
            "Sphinx", "a Sphinx",
            DianaStatsData::mobsSinceSphinx, DianaStatsData::lastSphinxDate, DianaStatsData::b2bSphinx,
            107, 108
        ) {
            sphinxSinceFood += 1
            if (sphinxSinceFood >= 2) b2bFood = false
            sphinxSinceLooting += 1
            if (sphinxSinceLooting >= 2) b2bLooting = false
        },
    )

    private class RareMob(
        // displayed
        val b2bName: String,
        val sinceName: String,

        // persistent
        val mobsSince: KMutableProperty1<DianaStatsData, Int>,
        val lastDate: KMutableProperty1<DianaStatsData, Long>,
        val b2b: KMutableProperty1<DianaStatsData, Boolean>,

        val b2bAch: Int,
        val b2b2bAch: Int,

        val countForDrops: (DianaStatsData.() -> Unit),
    )

    /**
     * These mobs are only tracked and change no counters.
     */
    private val plainMobs = setOf(
        "Gaia Construct",
        "Harpy",
        "Cretan Bull",
        "Stranded Nymph",
        "Siamese Lynxes",
        "Minos Hunter",
    )
}
