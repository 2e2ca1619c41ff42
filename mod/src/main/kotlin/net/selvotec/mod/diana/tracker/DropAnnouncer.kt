/*
 * Announces rare drops from one item name: `onRareDrop` checks the cooldown, decides whether the
 * drop counts as loot share, and builds a running count from the mayor counters. It then sends the
 * chat line, screen title and party message, and updates magic-find records and achievements. The
 * item is passed to `Tracker.trackItem` only at the end, so the counts read earlier do not yet
 * include this drop and add one for it. `announceDrop` and `announceLootToParty` build the
 * party-chat text. The price, counter and sound settings come from `DataManager` and `ItemPrices`.
 */
package net.selvotec.mod.diana.tracker

import kotlin.reflect.KProperty1

import net.selvotec.mod.diana.DianaState
import net.selvotec.mod.diana.DropMessages
import net.selvotec.mod.diana.achievements.AchievementManager
import net.selvotec.mod.settings.categories.Drops
import net.selvotec.mod.utils.SoundHandler
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData
import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData
import net.selvotec.mod.utils.game.ItemPrices
import net.selvotec.mod.utils.medal.MedalIntegration

object DropAnnouncer {

    /**
     * Gives an empty suffix when magic find is zero or negative, so chat and party lines show no
     * bonus then.
     */
    private fun mfText(magicFind: Int) = if (magicFind > 0) " (+$magicFind ✯ Magic Find)" else ""

    /**
     * Reads both the sound name and its volume from the current `soundSettingsData` at call time,
     * so changed settings take effect on the next drop.
     */
    fun playSound(sound: KProperty1<net.selvotec.mod.utils.data.configs.sound.SoundSettingsData, String>, volume: KProperty1<net.selvotec.mod.utils.data.configs.sound.SoundSettingsData, Float>) {
        SoundHandler.playCustomSound(sound.get(DataManager.soundSettingsData), volume.get(DataManager.soundSettingsData))
    }

    fun onRareDrop(
        item: String,
        showMessageOrTitle: Boolean,
        trackLootshare: Boolean,
        magicFind: Int,
        amount: Int = 1,
        actuallyRare: Boolean = true,
        enforceCooldown: Boolean = true,
        speakMessage: Boolean = true
    ) {
        // If the item is on cooldown and enforceCooldown is true, don't announce the drop and don't add the item to tracker
        val itemId = toItemId(item)
        // This runs before any sound, clip or message, so a drop on cooldown leaves no trace at
        // all unless the caller turns `enforceCooldown` off.
        if (Tracker.isItemOnCooldown(itemId) && enforceCooldown) return

        val mfSuffix = mfText(magicFind)

        if (itemId == "CROWN_OF_GREED" || itemId == "HILT_OF_REVELATIONS") {
            playSound(SoundSettingsData::rareDropSound, SoundSettingsData::rareDropVolume)
            if (itemId == "CROWN_OF_GREED") {
                MedalIntegration.saveCrownOfGreedClip()
                // The party count adds one to the stored crown count because this drop is only
                // tracked at the end of the method.
                announceLootToParty("Crown of Greed", "Crown of Greed$mfSuffix", amount = DataManager.dianaTrackerMayorData.items.CROWN_OF_GREED + 1)
            } else MedalIntegration.saveHiltOfRevelationsClip()
        }

        // To check for LS and not LS I use those functions, so before announcing it we have to check if its lootshared or not. So it will add 1 to the count if the item is not LS and then if its LS add one to the LS total
        val color = dropColors[itemId]
        // A zero loot price hides the price part in both the chat line and the title.
        val hidePrice = ItemPrices.getLootPrice(itemId, amount) == 0L
        val price = "§6${ItemPrices.getLootPriceFormatted(itemId, amount)} coins"
        // Items in `lootShareBlocklist` never count as loot share, even right after a loot share.
        val ls = DianaState.gotLootShareRecently() && itemId !in lootShareBlocklist
        val lsText = if (ls) " (LS)" else ""
        val rawLsCount = if (color != null) Counters.mayorCount("${itemId}_LS") ?: -1 else -1
        // Example: with 5 normal and 2 lootshared drops stored, a lootshared drop gives 3 LS and 5
        // normal, so `count` is " Total #8 LS #3". A normal drop gives 2 LS and 6 normal, so
        // `count` is " #8". If the item has no colour, every count is -1, `count` is empty and
        // `totalCount` is -1.
        val realLsCount = if (rawLsCount != -1) rawLsCount + if (ls) 1 else 0 else -1
        val rawCount = if (color != null) Counters.mayorCount(itemId) ?: -1 else -1
        val realCount = if (rawCount != -1) rawCount + if (ls && rawLsCount != -1) 0 else 1 else -1
        val count = if (realCount == -1) "" else if (realLsCount != -1 && ls) " Total #${realCount + realLsCount} LS #$realLsCount" else if (realLsCount != -1) " #${realCount + realLsCount}" else " #$realCount"
        val totalCount = if (realLsCount != -1) realCount + realLsCount else realCount

        if (Drops.lootAnnouncerChat && showMessageOrTitle) {
            val drop = RareDrops.rareDrops.firstOrNull { it.itemId == itemId }
            // Items without a custom key fall back to `Pair(false, "")`, which selects the
            // standard message below.
            val customMsg = drop?.customKey?.let { DropMessages.checkCustomDropMessage(it, magicFind, ls, totalCount) } ?: Pair(false, "")

            if (customMsg.first) Chat.chat(customMsg.second)
            else Chat.chat("§6[SBO] §lRARE DROP! §r${color ?: "§f"}$item§b$mfSuffix§d$lsText§e$count${if (hidePrice) "" else "§6 (+$price)"}")
        }
        // The title is only shown for drops flagged `actuallyRare`, and for Crown of Greed only
        // when its own setting is on.
        if (Drops.lootAnnouncerScreen && showMessageOrTitle && actuallyRare && (itemId != "CROWN_OF_GREED" || Drops.announceCrownOfGreed))
            Chat.showTitle("${color ?: "§f"}§l$item$lsText!", if (hidePrice) null else price, 0, 25, 35)
        if (ls) {
            Chat.chat("§6[SBO] §cLootshared a $item!")
            when (itemId) {
                "DAEDALUS_STICK" -> AchievementManager.unlockAchievement(15)
                "CHIMERA" -> AchievementManager.unlockAchievement(13)
            }
        } else {
            // Only items listed in `highestMagicFind` keep a record, and the record is only
            // replaced when this drop's magic find is higher.
            highestMagicFind[itemId]?.let { if (magicFind > getValue(it)) setValue(it, magicFind) }
            AchievementManager.trackMagicFind(magicFind)
        }

        // The item goes under the `_LS` key only when the caller asks for loot-share tracking and
        // this drop counts as loot share. Otherwise it is tracked under the plain ID.
        Tracker.trackItem(if (trackLootshare && ls) "${itemId}_LS" else itemId, amount, enforceCooldown)

    }

    /**
     * A custom message replaces the whole party text. Otherwise the name plus the magic-find
     * suffix goes through the standard builder with the counts.
     */
    fun announceDrop(name: String, customMsg: Pair<Boolean, String>, magicFind: Int, amount: Int, lsAmount: Int = -1) {
        if (customMsg.first) {
            announceLootToParty(name, customMsg.second, true)
        } else {
            announceLootToParty(name, "$name${mfText(magicFind)}", false, amount, lsAmount)
        }
    }

    fun announceLootToParty(item: String, customMsg: String? = null, replaceDropMessage: Boolean = false, amount: Int = -1, lsAmount : Int = -1) {
        if (!Drops.lootAnnouncerParty) return
        // Without a custom message, the item name has "_LS" removed and its underscores turned
        // into spaces before title-casing.
        var msg = customMsg?.let { TextUtil.removeFormatting(it) } ?: TextUtil.toTitleCase(item.replace("_LS", "").replace("_", " "))

        // Unless a custom message replaces it, build the standard drop message
        if (!replaceDropMessage) {
            val itemId = toItemId(item)
            val price = ItemPrices.getLootPriceFormatted(itemId)
            // A formatted price of "0" leaves the price out of the party message.
            val priceStr = if (price != "0") " (+$price coins)" else ""
            val ls = DianaState.gotLootShareRecently() && itemId !in lootShareBlocklist

            if (ls) msg += " (LS)"
            // With `amount` 8 and `lsAmount` 3 on a loot-share drop, this appends " Total #8 LS
            // #3". With `amount` -1, no count is added.
            if (amount != -1) msg += if (ls && lsAmount != -1) " Total #$amount LS #$lsAmount" else " #$amount"
            msg = "[SBO] RARE DROP! $msg$priceStr"
        }

        Chat.pc(msg)
    }


    private val lootShareBlocklist = setOf(
        "MYTH_THE_FISH",
        "BRAIDED_GRIFFIN_FEATHER"
    )


    // if drops are removed/added this Map has to be tweaked!
    private val dropColors = mapOf(
        "MANTI_CORE" to "§c",
        "SHIMMERING_WOOL" to "§c",
        "MYTHOLOGICAL_DYE" to "§c",
        "MYTH_THE_FISH" to "§c",
        "CHIMERA" to "§d",
        "FATEFUL_STINGER" to "§d",
        "LOOTING_7" to "§d",
        "BRAIN_FOOD" to "§5",
        "MINOS_RELIC" to "§5",
        "BRAIDED_GRIFFIN_FEATHER" to "§5",
        "DAEDALUS_STICK" to "§6",
        "MYTHOS_FRAGMENT" to "§6",
        "CROWN_OF_GREED" to "§6",
        "HILT_OF_REVELATIONS" to "§9"
    )

    /**
     * Maps each item to the stats property that holds its highest magic find. Items not listed
     * here keep no record.
     */
    private val highestMagicFind = mapOf(
        "DAEDALUS_STICK" to DianaStatsData::highestStickMagicFind,
        "CHIMERA" to DianaStatsData::highestChimMagicFind,
        "MANTI_CORE" to DianaStatsData::highestCoreMagicFind,
        "SHIMMERING_WOOL" to DianaStatsData::highestWoolMagicFind,
        "FATEFUL_STINGER" to DianaStatsData::highestStingerMagicFind,
        "BRAIN_FOOD" to DianaStatsData::highestFoodMagicFind,
        "LOOTING_7" to DianaStatsData::highestLootingMagicFind,
        "MINOS_RELIC" to DianaStatsData::highestRelicMagicFind
    )
}
