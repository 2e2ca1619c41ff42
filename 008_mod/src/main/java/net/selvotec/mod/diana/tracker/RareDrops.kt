/*
 * Turns chat drop lines from the Diana event into tracker updates: for each recognised item it
 * saves a clip, plays its sound, records the drop, prints how many mobs it took, resets that count
 * and announces the drop. The rareDrops table drives a shared path through onMobRareDrop, while
 * Daedalus Stick, Minos Relic, the misc souvenirs and Hilt of Revelations have their own branches
 * in onChatDrop. Counters and back-to-back flags are reached through SboData property references,
 * so one routine serves every table entry. onChatDrop saves sboData at the end unless it returns
 * early; the other public handlers do not save it.
 */
package net.selvotec.mod.diana.tracker

import net.selvotec.mod.diana.DianaRates
import net.selvotec.mod.diana.DianaState
import net.selvotec.mod.diana.DropMessages
import net.selvotec.mod.diana.achievements.AchievementManager
import net.selvotec.mod.settings.categories.Drops
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.sbo.SboData
import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.medal.MedalIntegration
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

object RareDrops {

    /**
     * Describes one mob drop; the plain and lootshare variants each have their own since counter,
     * b2b flag and optional achievement ids, and a null id is passed on as it is.
     */
    class RareDrop(
        val name: String,
        val match: Regex,
        val customKey: String,
        val sinceText: String,
        val droppedBy: String,
        val since: KMutableProperty1<SboData, Int>,
        val lsSince: KMutableProperty1<SboData, Int>,
        val b2b: KMutableProperty1<SboData, Boolean>,
        val lsB2b: KMutableProperty1<SboData, Boolean>,
        val sound: KProperty1<SoundSettingsData, String>,
        val volume: KProperty1<SoundSettingsData, Float>,
        val clip: () -> Unit,
        val b2bAch: Int? = null,
        val b2b2bAch: Int? = null,
        val lsB2bAch: Int? = null,
        val lsB2b2bAch: Int? = null,
    ) {
        /**
         * Computed once per instance from name and used as the counter key, with "_LS" appended
         * for lootshare counts.
         */
        val itemId = toItemId(name)
    }

    /**
     * Order matters because onChatDrop takes the first entry whose regex is found anywhere in the
     * line. The two book entries need "Enchanted Book" before the enchant name, so "Enchanted Book
     * (Chimera I)" selects Chimera. In the Looting pattern the \b rejects "Looting 70" but accepts
     * "Looting VII".
     */
    val rareDrops = listOf(
        RareDrop(
            name = "Shimmering Wool", match = Regex("Shimmering Wool"), customKey = "wool", sinceText = "Shimmering Wool",
            droppedBy = "King Minos",
            since = SboData::kingSinceWool, lsSince = SboData::kingSinceLsWool, b2b = SboData::b2bWool, lsB2b = SboData::b2bWoolLs,
            sound = SoundSettingsData::woolSound, volume = SoundSettingsData::woolVolume, clip = { MedalIntegration.saveWoolClip() },
            b2bAch = 81, lsB2bAch = 82,
        ),
        RareDrop(
            name = "Manti-core", match = Regex("Manti-core"), customKey = "core", sinceText = "Manti-core",
            droppedBy = "Manticores",
            since = SboData::mantiSinceCore, lsSince = SboData::mantiSinceLsCore, b2b = SboData::b2bCore, lsB2b = SboData::b2bCoreLs,
            sound = SoundSettingsData::coreSound, volume = SoundSettingsData::coreVolume, clip = { MedalIntegration.saveMantiCoreClip() },
            b2bAch = 94, lsB2bAch = 95,
        ),
        RareDrop(
            name = "Fateful Stinger", match = Regex("Fateful Stinger"), customKey = "stinger", sinceText = "Fateful Stinger",
            droppedBy = "Manticores",
            since = SboData::mantiSinceStinger, lsSince = SboData::mantiSinceLsStinger, b2b = SboData::b2bStinger, lsB2b = SboData::b2bStingerLs,
            sound = SoundSettingsData::stingerSound, volume = SoundSettingsData::stingerVolume, clip = { MedalIntegration.saveFatefulStingerClip() },
        ),
        RareDrop(
            name = "Chimera", match = Regex("Enchanted Book.*Chimera"), customKey = "chimera", sinceText = "a Chimera",
            droppedBy = "Inquisitors",
            since = SboData::inqsSinceChim, lsSince = SboData::inqsSinceLsChim, b2b = SboData::b2bChim, lsB2b = SboData::b2bChimLs,
            sound = SoundSettingsData::chimSound, volume = SoundSettingsData::chimVolume, clip = { MedalIntegration.saveChimeraClip() },
            b2bAch = 1, b2b2bAch = 2, lsB2bAch = 66, lsB2b2bAch = 67,
        ),
        RareDrop(
            name = "Brain Food", match = Regex("Brain Food"), customKey = "brain food", sinceText = "Brain Food",
            droppedBy = "Sphinx",
            since = SboData::sphinxSinceFood, lsSince = SboData::sphinxSinceLsFood, b2b = SboData::b2bFood, lsB2b = SboData::b2bFoodLs,
            sound = SoundSettingsData::bfSound, volume = SoundSettingsData::bfVolume, clip = { MedalIntegration.saveBrainFoodClip() },
            b2bAch = 97, b2b2bAch = 98, lsB2bAch = 99, lsB2b2bAch = 100,
        ),
        RareDrop(
            name = "Looting 7", match = Regex("Enchanted Book.*Looting (7|VII)\\b"), customKey = "looting", sinceText = "a Looting 7",
            droppedBy = "Sphinx",
            since = SboData::sphinxSinceLooting, lsSince = SboData::sphinxSinceLsLooting, b2b = SboData::b2bLooting, lsB2b = SboData::b2bLootingLs,
            sound = SoundSettingsData::lootingSound, volume = SoundSettingsData::lootingVolume, clip = { MedalIntegration.saveLootingClip() },
        ),
    )

    /**
     * Pairs a substring to look for in the chat line with the clip saver for that item; these
     * count as non-rare drops and get one shared sound.
     */
    private val miscDrops: List<Pair<String, () -> Unit>> = listOf(
        "Washed-up Souvenir" to { MedalIntegration.saveWashedUpSouvenirClip() },
        "Dwarf Turtle Shelmet" to { MedalIntegration.saveDwarfTurtleShelmetClip() },
        "Crochet Tiger Plushie" to { MedalIntegration.saveCrochetTigerPlushieClip() },
        "Antique Remedies" to { MedalIntegration.saveAntiqueRemediesClip() },
        "Cretan Urn" to { MedalIntegration.saveCretanUrnClip() },
    )

    /**
     * The branch order sets priority: table drops first, then every other enchanted book
     * (ignored), then the Stick and Relic, then misc items and finally the Hilt. A line matching
     * several of these is handled only by the first.
     */
    fun onChatDrop(drop: String) {
        // Read once and passed down, so every branch and the deferred lootshare update use the
        // same lootshare state.
        val isLootShare = DianaState.gotLootShareRecently()
        val magicFind = DianaRates.getMagicFind(drop)
        val rareDrop = rareDrops.firstOrNull { it.match.containsMatchIn(drop) }
        val miscDrop = miscDrops.firstOrNull { drop.contains(it.first) }

        if (rareDrop != null) {
            onMobRareDrop(rareDrop, magicFind, isLootShare)
        } else if (drop.contains("Enchanted Book")) {
            // The early return also skips the save below; no counter is touched for these books.
            return
        } else if (drop.contains("Daedalus Stick")) {
            DropAnnouncer.playSound(SoundSettingsData::stickSound, SoundSettingsData::stickVolume)
            MedalIntegration.saveDaedalusStickClip()
            DropAnnouncer.onRareDrop("Daedalus Stick", rare = true, trackMob = false, mf = magicFind)
            val customMsg = DropMessages.checkCustomDropMessage("Daedalus Stick", magicFind, false)
            // The count is printed before it is reset, so it includes the Minotaur that dropped
            // the stick.
            if (Drops.sendSinceMessage) Chat.chat("§6[SBO] §eTook §c${DataManager.sboData.minotaursSinceStick} §eMinotaurs to get a Daedalus Stick!")
            // The count is passed to announceB2b before the reset two lines below.
            RareMobs.announceB2b("Daedalus Stick", DataManager.sboData.minotaursSinceStick, SboData::b2bStick, 3, 4)
            DataManager.sboData.minotaursSinceStick = 0
            DropAnnouncer.announceDrop("Daedalus Stick", customMsg, magicFind, items = DataManager.dianaTrackerMayorData.items.DAEDALUS_STICK)
        } else if (drop.contains("Minos Relic")) {
            MedalIntegration.saveMinosRelicClip()
            DropAnnouncer.playSound(SoundSettingsData::relicSound, SoundSettingsData::relicVolume)
            DropAnnouncer.onRareDrop("Minos Relic", rare = true, trackMob = false, mf = magicFind)
            val customMsg = DropMessages.checkCustomDropMessage("Minos Relic", magicFind, isLootShare)
            if (Drops.sendSinceMessage) Chat.chat("§6[SBO] §eTook §c${DataManager.sboData.champsSinceRelic} §eChampions to get a Minos Relic!")
            // A count of 1 means the relic came from the very next Champion after the previous
            // one.
            if (DataManager.sboData.champsSinceRelic == 1) {
                Chat.chat("§6[SBO] §cb2b Minos Relic!")
                AchievementManager.unlockAchievement(5)
            }
            if (isLootShare) {
                Chat.chat("§6[SBO] §cLootshared a Minos Relic!")
                AchievementManager.unlockAchievement(17)
            }
            // Reset only after the since message and the b2b check have read the old value.
            DataManager.sboData.champsSinceRelic = 0
            DropAnnouncer.announceDrop("Minos Relic", customMsg, magicFind, items = DataManager.dianaTrackerMayorData.items.MINOS_RELIC)
        } else if (miscDrop != null) {
            miscDrop.second()
            DropAnnouncer.onRareDrop(miscDrop.first, rare = false, trackMob = false, mf = magicFind)
            DropAnnouncer.playSound(SoundSettingsData::miscDropSound, SoundSettingsData::miscDropVolume)
        } else if (drop.contains("Hilt of Revelations")) {
            DropAnnouncer.onRareDrop("Hilt of Revelations", rare = false, trackMob = false, mf = magicFind)
        }
        // Runs for every branch that did not return early, including lines that matched nothing.
        DataManager.save(DataManager::sboData)
    }

    /**
     * Shared handler for every rareDrops entry; the entry's property references decide which
     * counters and flags are read and reset.
     */
    private fun onMobRareDrop(drop: RareDrop, magicFind: Int, isLootShare: Boolean) {
        drop.clip()
        DropAnnouncer.playSound(drop.sound, drop.volume)
        // Chimera is the only entry recorded without drop timing.
        DropAnnouncer.onRareDrop(drop.name, rare = true, trackMob = true, mf = magicFind, trackTime = drop.name != "Chimera")
        val customMsg = DropMessages.checkCustomDropMessage(drop.customKey, magicFind, isLootShare)

        if (isLootShare) {
            if (Drops.sendSinceMessage) Chat.chat("§6[SBO] §eTook §c${drop.lsSince.getValue()} §e${drop.droppedBy} to lootshare ${drop.sinceText}!")
            // The lootshare b2b announcement and the counter reset run later inside the scheduled
            // callback, so the count is read there and reset straight after it. The since message
            // above has already used the value as it was before the reset.
            TickScheduler.sleep(200) {
                RareMobs.announceB2b(
                    "Lootshare ${drop.name}", drop.lsSince.getValue(), drop.lsB2b, drop.lsB2bAch, drop.lsB2b2bAch
                )
                drop.lsSince.setValue(0)
            }
        } else {
            if (Drops.sendSinceMessage) Chat.chat("§6[SBO] §eTook §c${drop.since.getValue()} §e${drop.droppedBy} to get ${drop.sinceText}!")
            // The count is read before the reset below, so a value of 1 is what lets the b2b logic
            // see consecutive drops.
            RareMobs.announceB2b(drop.name, drop.since.getValue(), drop.b2b, drop.b2bAch, drop.b2b2bAch)
            // Needs both the Chimera and Inquisitor b2b flags set, checked after announceB2b has
            // handled this drop.
            if (drop.name == "Chimera" && DataManager.sboData.b2bChim && DataManager.sboData.b2bInq) AchievementManager.unlockAchievement(75)
            drop.since.setValue(0)
        }
        // A missing counter counts as 0; with 3 plain and 1 lootshared drops the total passed on
        // is 4 and lsAmount is 1.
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
     * Not reached through onChatDrop, so it passes magic find 0, resets no counter and does not
     * save sboData.
     */
    fun onBraidedFeather() {
        MedalIntegration.saveBraidedFeatherClip()
        DropAnnouncer.onRareDrop("Braided Griffin Feather", rare = true, trackMob = false, mf = 0)
        DropAnnouncer.announceLootToParty("Braided Griffin Feather", "Braided Griffin Feather", items = DataManager.dianaTrackerMayorData.items.BRAIDED_GRIFFIN_FEATHER)
    }

    fun onMythologicalDye() {
        MedalIntegration.saveMythologicalDyeClip()
        DropAnnouncer.onRareDrop( "Mythological Dye", rare = true, trackMob = false, mf = 0)
    }

    fun onMythTheFish() {
        MedalIntegration.saveMythTheFishClip()
        DropAnnouncer.onRareDrop( "Myth the Fish", rare = true, trackMob = false, mf = 0)
        DropAnnouncer.announceLootToParty( "Myth the Fish", "Myth the Fish", items = DataManager.dianaTrackerMayorData.items.MYTH_THE_FISH)
        // Unlocks only when the last spawned mob was a Sphinx and the last burrow was a mob
        // burrow.
        if (Tracker.lastSpawnedMob == "Sphinx" && Tracker.lastBurrow == Tracker.BurrowType.MOB) AchievementManager.unlockAchievement(119)
    }
}
