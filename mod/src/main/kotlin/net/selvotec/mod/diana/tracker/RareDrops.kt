/*
 * Turns one drop chat line into tracker side effects. onChatDrop picks the first rareDrops entry
 * whose pattern is found in the line; if none matches, it falls through fixed checks for Enchanted
 * Book, Daedalus Stick, Minos Relic, the miscDrops fragments and Hilt of Revelations. Table
 * entries go to onMobRareDrop, which reads and resets per-drop since counters and b2b flags on
 * DianaStatsData through each entry's property references, then announces the drop with mayor
 * counts. The lootshare claim for an entry's mob must happen before the lootshare state is read.
 * The feather, dye and fish functions are separate entry points that skip counters entirely.
 */
package net.selvotec.mod.diana.tracker

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

import net.selvotec.mod.diana.DianaRates
import net.selvotec.mod.diana.DianaState
import net.selvotec.mod.diana.RareMob
import net.selvotec.mod.diana.DropMessages
import net.selvotec.mod.diana.achievements.AchievementManager
import net.selvotec.mod.settings.categories.Drops
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData
import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.medal.MedalIntegration

object RareDrops {
    /**
     * One table-driven drop. since/lsSince and b2b/lsB2b are property references, so the same code
     * updates a different DianaStatsData field for each drop, kept apart for kills and lootshares.
     * Achievement ids left null go to announceB2b as null; Fateful Stinger and Looting 7 set none.
     */
    class RareDrop(
        val name: String,
        val match: Regex,
        val customKey: String,
        val sinceText: String,
        val droppedBy: String,
        val since: KMutableProperty1<DianaStatsData, Int>,
        val lsSince: KMutableProperty1<DianaStatsData, Int>,
        val b2b: KMutableProperty1<DianaStatsData, Boolean>,
        val lsB2b: KMutableProperty1<DianaStatsData, Boolean>,
        val sound: KProperty1<SoundSettingsData, String>,
        val volume: KProperty1<SoundSettingsData, Float>,
        val clip: () -> Unit,
        val b2bAch: Int? = null,
        val b2b2bAch: Int? = null,
        val lsB2bAch: Int? = null,
        val lsB2b2bAch: Int? = null,
    ) {
        /**
         * onMobRareDrop looks up Counters under this id and under this id plus _LS.
         */
        val itemId = name.toItemId()
        /** The rare mob that drops it ("Inquisitors": Minos Inquisitor). */
        val mob = RareMob.entries.firstOrNull { it.display.contains(droppedBy.removeSuffix("s")) }
    }

    /**
     * Order matters because onChatDrop takes the first entry whose unanchored pattern is found.
     * The two book patterns need Enchanted Book before the enchant name, and Looting accepts only
     * 7 or VII as a whole word. droppedBy also feeds mob: a trailing s is removed, so Manticores
     * becomes Manticore and King Minos becomes King Mino, each matched as a substring of a RareMob
     * display, while Sphinx is unchanged.
     */
    val rareDrops = listOf(
        RareDrop(
            name = "Shimmering Wool",
            match = Regex("Shimmering Wool"),
            customKey = "wool",
            sinceText = "Shimmering Wool",
            droppedBy = "King Minos",
            since = DianaStatsData::kingSinceWool,
            lsSince = DianaStatsData::kingSinceLsWool,
            b2b = DianaStatsData::b2bWool,
            lsB2b = DianaStatsData::b2bWoolLs,
            sound = SoundSettingsData::woolSound,
            volume = SoundSettingsData::woolVolume,
            clip = { MedalIntegration.saveWoolClip() },
            b2bAch = 81,
            lsB2bAch = 82
        ),
        RareDrop(
            name = "Manti-core",
            match = Regex("Manti-core"),
            customKey = "core",
            sinceText = "Manti-core",
            droppedBy = "Manticores",
            since = DianaStatsData::mantiSinceCore,
            lsSince = DianaStatsData::mantiSinceLsCore,
            b2b = DianaStatsData::b2bCore,
            lsB2b = DianaStatsData::b2bCoreLs,
            sound = SoundSettingsData::manticoreSound,
            volume = SoundSettingsData::manticoreVolume,
            clip = { MedalIntegration.saveMantiCoreClip() },
            b2bAch = 94,
            lsB2bAch = 95
        ),
        RareDrop(
            name = "Fateful Stinger",
            match = Regex("Fateful Stinger"),
            customKey = "stinger",
            sinceText = "Fateful Stinger",
            droppedBy = "Manticores",
            since = DianaStatsData::mantiSinceStinger,
            lsSince = DianaStatsData::mantiSinceLsStinger,
            b2b = DianaStatsData::b2bStinger,
            lsB2b = DianaStatsData::b2bStingerLs,
            sound = SoundSettingsData::stingerSound,
            volume = SoundSettingsData::stingerVolume,
            clip = { MedalIntegration.saveFatefulStingerClip() },
        ),
        RareDrop(
            name = "Chimera",
            match = Regex("Enchanted Book.*Chimera"),
            customKey = "chimera",
            sinceText = "a Chimera",
            droppedBy = "Inquisitors",
            since = DianaStatsData::inqsSinceChim,
            lsSince = DianaStatsData::inqsSinceLsChim,
            b2b = DianaStatsData::b2bChim,
            lsB2b = DianaStatsData::b2bChimLs,
            sound = SoundSettingsData::chimeraSound,
            volume = SoundSettingsData::chimeraVolume,
            clip = { MedalIntegration.saveChimeraClip() },
            b2bAch = 1,
            b2b2bAch = 2,
            lsB2bAch = 66,
            lsB2b2bAch = 67
        ),
        RareDrop(
            name = "Brain Food",
            match = Regex("Brain Food"),
            customKey = "brain food",
            sinceText = "Brain Food",
            droppedBy = "Sphinx",
            since = DianaStatsData::sphinxSinceFood,
            lsSince = DianaStatsData::sphinxSinceLsFood,
            b2b = DianaStatsData::b2bFood,
            lsB2b = DianaStatsData::b2bFoodLs,
            sound = SoundSettingsData::brainFoodSound,
            volume = SoundSettingsData::brainFoodVolume,
            clip = { MedalIntegration.saveBrainFoodClip() },
            b2bAch = 97,
            b2b2bAch = 98,
            lsB2bAch = 99,
            lsB2b2bAch = 100
        ),
        RareDrop(
            name = "Looting 7",
            match = Regex("Enchanted Book.*Looting (7|VII)\\b"),
            customKey = "looting",
            sinceText = "a Looting 7",
            droppedBy = "Sphinx",
            since = DianaStatsData::sphinxSinceLooting,
            lsSince = DianaStatsData::sphinxSinceLsLooting,
            b2b = DianaStatsData::b2bLooting,
            lsB2b = DianaStatsData::b2bLootingLs,
            sound = SoundSettingsData::lootingSound,
            volume = SoundSettingsData::lootingVolume,
            clip = { MedalIntegration.saveLootingClip() }
        ),
    )

    /**
     * Pairs of a name fragment and its clip action, matched by plain substring. They are reached
     * only when no earlier branch of onChatDrop applies, and they get the shared misc sound with
     * no counter reset.
     */
    private val miscDrops = listOf(
        "Washed-up Souvenir" to { MedalIntegration.saveWashedUpSouvenirClip() },
        "Dwarf Turtle Shelmet" to { MedalIntegration.saveDwarfTurtleShelmetClip() },
        "Crochet Tiger Plushie" to { MedalIntegration.saveCrochetTigerPlushieClip() },
        "Antique Remedies" to { MedalIntegration.saveAntiqueRemediesClip() },
        "Cretan Urn" to { MedalIntegration.saveCretanUrnClip() },
    )

    /**
     * Every path except the Enchanted Book return ends in the save at the bottom, so the counter
     * resets made in the branches are persisted there.
     */
    fun onChatDrop(drop: String) {
        val rareDrop = rareDrops.firstOrNull { it.match.containsMatchIn(drop) }
        // A confirmed lootshare of the mob this drops from counts as loot shared.
        rareDrop?.mob?.let(DianaState::claimConfirmedLootshare)
        // This is read after the claim above, so a confirmed lootshare of this entry's mob counts.
        // For drops that are not in the table, no claim is made first.
        val isLootShare = DianaState.gotLootShareRecently()
        val magicFind = DianaRates.getMagicFind(drop)
        val miscDrop = miscDrops.firstOrNull { (fragment, _) -> drop.contains(fragment) }

        when {
            rareDrop != null -> onMobRareDrop(rareDrop, magicFind, isLootShare)

            // Books that no table pattern matched stop here with no sound or announcement, and
            // this also skips the final save.
            drop.contains("Enchanted Book") -> return

            drop.contains("Daedalus Stick") -> {
                // The count is read before anything in this branch changes. announceB2b gets it
                // together with the since count, the stick b2b flag and achievements 3 and 4. The
                // custom message is always checked with lootshare false.
                val previousCount = Counters.totalCount("DAEDALUS_STICK")
                DropAnnouncer.playSound(SoundSettingsData::daedalusStickSound, SoundSettingsData::daedalusStickVolume)
                MedalIntegration.saveDaedalusStickClip()
                DropAnnouncer.onRareDrop("Daedalus Stick", true, false, magicFind)
                val customMsg = DropMessages.checkCustomDropMessage("Daedalus Stick", magicFind, false)
                if (Drops.sendSinceMessage) Chat.chat("§6[SBO] §eTook §c${DataManager.dianaStatsData.minotaursSinceStick} §eMinotaurs to get a Daedalus Stick!")
                RareMobs.announceB2b("Daedalus Stick", DataManager.dianaStatsData.minotaursSinceStick, previousCount, DianaStatsData::b2bStick, 3, 4)
                // The reset comes after the since message and the b2b check have both used the old
                // count.
                DataManager.dianaStatsData.minotaursSinceStick = 0
                DropAnnouncer.announceDrop("Daedalus Stick", customMsg, magicFind, DataManager.dianaTrackerMayorData.items.DAEDALUS_STICK)
            }

            drop.contains("Minos Relic") -> {
                val previousCount = Counters.totalCount("MINOS_RELIC")
                MedalIntegration.saveMinosRelicClip()
                DropAnnouncer.playSound(SoundSettingsData::minosRelicSound, SoundSettingsData::minosRelicVolume)
                DropAnnouncer.onRareDrop("Minos Relic", true, false, magicFind)
                val customMsg = DropMessages.checkCustomDropMessage("Minos Relic", magicFind, isLootShare)
                if (Drops.sendSinceMessage) Chat.chat("§6[SBO] §eTook §c${DataManager.dianaStatsData.champsSinceRelic} §eChampions to get a Minos Relic!")
                // b2b means the relic came from the first Champion since the last one and a relic
                // was already counted. For example, champsSinceRelic 1 with previousCount 2 prints
                // b2b and unlocks achievement 5, while previousCount 0 makes it a first relic.
                if (DataManager.dianaStatsData.champsSinceRelic == 1 && previousCount > 0) {
                    Chat.chat("§6[SBO] §cb2b Minos Relic!")
                    AchievementManager.unlockAchievement(5)
                }
                // A lootshared relic still resets champsSinceRelic below, because relics have no
                // separate lootshare counter as table drops do.
                if (isLootShare) {
                    Chat.chat("§6[SBO] §cLootshared a Minos Relic!")
                    AchievementManager.unlockAchievement(17)
                }
                DataManager.dianaStatsData.champsSinceRelic = 0
                DropAnnouncer.announceDrop("Minos Relic", customMsg, magicFind, DataManager.dianaTrackerMayorData.items.MINOS_RELIC)
            }

            // This is checked after stick and relic, so a line that also contains one of those
            // counts only as that drop.
            miscDrop != null -> {
                val (name, clip) = miscDrop
                clip()
                DropAnnouncer.onRareDrop(name, false, false, magicFind)
                DropAnnouncer.playSound(SoundSettingsData::miscDropSound, SoundSettingsData::miscDropVolume)
            }

            drop.contains("Hilt of Revelations") -> {
                // The hiltDropMessage setting is passed where the other branches pass a fixed
                // flag; no sound or clip is played.
                DropAnnouncer.onRareDrop("Hilt of Revelations", Drops.hiltDropMessage, false, magicFind)
            }
        }

        DataManager.save(DataManager::dianaStatsData)
    }

    /**
     * previousCount comes from the lootshare key when isLootShare is set (itemId plus _LS), so
     * kill streaks and lootshare streaks are judged separately.
     */
    private fun onMobRareDrop(drop: RareDrop, magicFind: Int, isLootShare: Boolean) {
        val previousCount = Counters.totalCount(if (isLootShare) "${drop.itemId}_LS" else drop.itemId)
        drop.clip()
        DropAnnouncer.playSound(drop.sound, drop.volume)
        // Chimera is the only entry announced with speakMessage false.
        DropAnnouncer.onRareDrop(drop.name, true, true, magicFind, speakMessage = drop.name != "Chimera")
        val customMsg = DropMessages.checkCustomDropMessage(drop.customKey, magicFind, isLootShare)

        if (!isLootShare) {
            if (Drops.sendSinceMessage) Chat.chat("§6[SBO] §eTook §c${drop.since.value} §e${drop.droppedBy} to get ${drop.sinceText}!")
            // announceB2b returns whether the streak continues. Only Chimera uses the result,
            // unlocking achievement 75 when the b2bInq flag is also set.
            val continuesStreak = RareMobs.announceB2b(drop.name, drop.since.value, previousCount, drop.b2b, drop.b2bAch, drop.b2b2bAch)
            if (drop.name == "Chimera" && continuesStreak && DataManager.dianaStatsData.b2bInq) AchievementManager.unlockAchievement(75)
            // The counter is reset after it has been shown and checked; onChatDrop saves it
            // afterwards.
            drop.since.value = 0
        } else {
            if (Drops.sendSinceMessage) Chat.chat("§6[SBO] §eTook §c${drop.lsSince.value} §e${drop.droppedBy} to lootshare ${drop.sinceText}!")
            // The lootshare b2b check and reset are deferred through TickScheduler.sleep(200). By
            // then onChatDrop has already saved, so this block saves the stats itself, and until
            // it runs lsSince still holds the old count.
            TickScheduler.sleep(200) {
                RareMobs.announceB2b("Lootshare ${drop.name}", drop.lsSince.value, previousCount, drop.lsB2b, drop.lsB2bAch, drop.lsB2b2bAch)
                drop.lsSince.value = 0
                DataManager.dianaStatsData.save()
            }
        }

        // Missing mayor counts are taken as 0. The total passed is kills plus lootshares: for
        // example, 3 and 2 give 5, with lsAmount 2 passed separately.
        val lsAmount = Counters.mayorCount("${drop.itemId}_LS") ?: 0
        DropAnnouncer.announceDrop(
            drop.name,
            customMsg,
            magicFind,
            (Counters.mayorCount(drop.itemId) ?: 0) + lsAmount,
            lsAmount
        )
    }

    /**
     * Not routed through onChatDrop, so no since counter, b2b check or save happens. Magic find is
     * passed as 0, and the party announcement uses the mayor feather count.
     */
    fun onBraidedFeather() {
        MedalIntegration.saveBraidedFeatherClip()
        DropAnnouncer.onRareDrop("Braided Griffin Feather", true, false, 0)
        DropAnnouncer.announceLootToParty("Braided Griffin Feather", "Braided Griffin Feather", amount = DataManager.dianaTrackerMayorData.items.BRAIDED_GRIFFIN_FEATHER)
    }

    /**
     * The same path as the feather, but with no party announcement.
     */
    fun onMythologicalDye() {
        MedalIntegration.saveMythologicalDyeClip()
        DropAnnouncer.onRareDrop("Mythological Dye", true, false, 0)
    }

    fun onMythTheFish() {
        MedalIntegration.saveMythTheFishClip()
        DropAnnouncer.onRareDrop("Myth the Fish", true, false, 0)
        DropAnnouncer.announceLootToParty("Myth the Fish", "Myth the Fish", amount = DataManager.dianaTrackerMayorData.items.MYTH_THE_FISH)
        // Achievement 119 needs Tracker to show a Sphinx as the last spawned mob and a mob burrow
        // as the last burrow at the moment the fish is reported.
        if (Tracker.lastSpawnedMob == "Sphinx" && Tracker.lastBurrow == Tracker.BurrowType.MOB) AchievementManager.unlockAchievement(119)
    }
}
