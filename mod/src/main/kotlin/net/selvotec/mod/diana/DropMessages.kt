package net.selvotec.mod.diana

import net.selvotec.mod.diana.tracker.Counters
import net.selvotec.mod.diana.tracker.RareDrops
import net.selvotec.mod.diana.tracker.getValue
import net.selvotec.mod.settings.categories.Drops
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData
import net.selvotec.mod.utils.game.ItemPrices

/** The custom texts of the Drops and Rare Mobs settings, with their placeholders filled. */
object DropMessages {
    /** The custom message setting and the mob that drops it, by the drop's short key. */
    private val customMessages: Map<String, Pair<() -> Array<String>, String>> = mapOf(
        "chimera" to ({ Drops.customChimeraMessage } to "MINOS_INQUISITOR"),
        "core" to ({ Drops.customManticoreMessage } to "MANTICORE"),
        "stinger" to ({ Drops.customFatefulStingerMessage } to "MANTICORE"),
        "brain food" to ({ Drops.customBrainFoodMessage } to "SPHINX"),
        "looting" to ({ Drops.customLootingMessage } to "SPHINX"),
        "wool" to ({ Drops.customShimmeringWoolMessage } to "KING_MINOS"),
    )

    private val spawnSince = mapOf(
        "inq" to (DianaStatsData::mobsSinceInq to "MINOS_INQUISITOR"),
        "manti" to (DianaStatsData::mobsSinceManti to "MANTICORE"),
        "king" to (DianaStatsData::mobsSinceKing to "KING_MINOS"),
        "sphinx" to (DianaStatsData::mobsSinceSphinx to "SPHINX"),
    )

    private fun colors(text: String) = text.replace('&', '§')

    /**
     * (true, text) when the drop has a custom message set. [count] is the drop's number this
     * event; -1 reads it from the event tracker.
     */
    fun checkCustomDropMessage(key: String, magicFind: Int, lootshare: Boolean, count: Int = -1): Pair<Boolean, String> {
        val lower = key.lowercase()
        val (setting, mobId) = customMessages[lower] ?: return false to ""
        val text = setting().firstOrNull()?.takeIf { it.isNotBlank() } ?: return false to ""
        val drop = RareDrops.rareDrops.first { it.customKey == lower }
        val ls = if (lootshare) "_LS" else ""
        val tracker = DataManager.dianaTrackerMayorData
        val amount = if (count != -1) count else (Counters.mayorCount(drop.itemId) ?: 0) + (Counters.mayorCount("${drop.itemId}_LS") ?: 0)
        val message = text
            .replace("{mf}", magicFind.toString())
            .replace("{amount}", amount.toString())
            .replace("{since}", getValue(if (lootshare) drop.lsSince else drop.since).toString())
            .replace("{price}", ItemPrices.getLootPriceFormatted(drop.itemId))
            .replace("{percentage}", DianaRates.calcPercentOneReflectively(tracker.items, tracker.mobs, drop.itemId + ls, mobId + ls) + "%")
            .replace("{lstext}", if (lootshare) "(LS)" else "")
        return true to colors(message)
    }

    /** A rare mob's spawn message ("inq", "manti", "king", "sphinx"); "" when the text is empty. */
    fun getSpawnMessage(text: String, mob: String): String {
        if (text.isBlank()) return ""
        val (since, mobId) = spawnSince[mob] ?: return colors(text)
        val tracker = DataManager.dianaTrackerMayorData
        return colors(text
            .replace("{since}", getValue(since).toString())
            .replace("{chance}", DianaRates.calcPercentOneReflectively(tracker.items, tracker.mobs, mobId) + "%"))
    }
}
