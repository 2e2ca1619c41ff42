/*
 * Computes drop rates, per-hour rates and magic-find-scaled drop chances for Diana tracking, and
 * turns them into text strings with color codes. Counts are read from DianaItemsData and
 * DianaMobsData by property name: a fixed table of getters is tried first, and Kotlin reflection
 * is the fallback; both feed calcPercentOne. Magic find is parsed from formatted text and can then
 * be passed to getChance, whose fractions formatChances shows as a percent and a "1/N" form.
 * Per-hour rates divide tracker totals by the timer's elapsed hours. The object holds only fixed
 * lookup tables, so its calls need no particular order.
 */
package net.selvotec.mod.diana

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.reflect.full.memberProperties
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.data.configs.diana.DianaItemsData
import net.selvotec.mod.utils.data.configs.diana.DianaMobsData
import net.selvotec.mod.utils.data.configs.diana.DianaTracker

object DianaRates {
    /**
     * Captures the comma-grouped number in text such as "(+1,234 Magic Find)"; any text after the
     * number up to the closing bracket is allowed.
     */
    private val MF_REGEX = Regex("\\(\\+([\\d,]+)[^)]*Magic Find\\)")
    /**
     * Lookup by exact property name, consulted only when a name has no entry in
     * ITEM_COUNT_GETTERS.
     */
    private val ITEM_PROPERTIES =
        DianaItemsData::class.memberProperties.associateBy { it.name }
    private val MOB_PROPERTIES =
        DianaMobsData::class.memberProperties.associateBy { it.name }
    /**
     * Direct getters keyed by property name let common lookups skip reflection; the keys must
     * match the names callers pass to calcPercentOneReflectively.
     */
    private val ITEM_COUNT_GETTERS: Map<String, DianaItemsData.() -> Int> = mapOf(
        "GRIFFIN_FEATHER" to { GRIFFIN_FEATHER },
        "MYTHOS_FRAGMENT" to { MYTHOS_FRAGMENT },
        "CROWN_OF_GREED" to { CROWN_OF_GREED },
        "WASHED_UP_SOUVENIR" to { WASHED_UP_SOUVENIR },
        "SHIMMERING_WOOL" to { SHIMMERING_WOOL },
        "SHIMMERING_WOOL_LS" to { SHIMMERING_WOOL_LS },
        "MANTI_CORE" to { MANTI_CORE },
        "MANTI_CORE_LS" to { MANTI_CORE_LS },
        "CHIMERA" to { CHIMERA },
        "CHIMERA_LS" to { CHIMERA_LS },
        "BRAIN_FOOD" to { BRAIN_FOOD },
        "BRAIN_FOOD_LS" to { BRAIN_FOOD_LS },
        "LOOTING_7" to { LOOTING_7 },
        "LOOTING_7_LS" to { LOOTING_7_LS },
        "FATEFUL_STINGER" to { FATEFUL_STINGER },
        "FATEFUL_STINGER_LS" to { FATEFUL_STINGER_LS },
        "BRAIDED_GRIFFIN_FEATHER" to { BRAIDED_GRIFFIN_FEATHER },
        "DAEDALUS_STICK" to { DAEDALUS_STICK },
        "CRETAN_URN" to { CRETAN_URN },
        "DWARF_TURTLE_SHELMET" to { DWARF_TURTLE_SHELMET },
        "ANTIQUE_REMEDIES" to { ANTIQUE_REMEDIES },
        "CROCHET_TIGER_PLUSHIE" to { CROCHET_TIGER_PLUSHIE },
        "ENCHANTED_ANCIENT_CLAW" to { ENCHANTED_ANCIENT_CLAW },
        "ANCIENT_CLAW" to { ANCIENT_CLAW },
        "MINOS_RELIC" to { MINOS_RELIC },
        "ENCHANTED_GOLD" to { ENCHANTED_GOLD },
        "HILT_OF_REVELATIONS" to { HILT_OF_REVELATIONS },
        "KING_MINOS_SHARD" to { KING_MINOS_SHARD },
        "SPHINX_SHARD" to { SPHINX_SHARD },
        "MINOTAUR_SHARD" to { MINOTAUR_SHARD },
        "CRETAN_BULL_SHARD" to { CRETAN_BULL_SHARD },
        "HARPY_SHARD" to { HARPY_SHARD },
        "MYTHOLOGICAL_DYE" to { MYTHOLOGICAL_DYE },
        "MYTH_THE_FISH" to { MYTH_THE_FISH },
    )
    /**
     * Mob counterpart of ITEM_COUNT_GETTERS, including TOTAL_MOBS, which the no-mob branch of
     * calcPercentOneReflectively divides by.
     */
    private val MOB_COUNT_GETTERS: Map<String, DianaMobsData.() -> Int> = mapOf(
        "KING_MINOS" to { KING_MINOS },
        "MANTICORE" to { MANTICORE },
        "MINOS_INQUISITOR" to { MINOS_INQUISITOR },
        "SPHINX" to { SPHINX },
        "MINOS_CHAMPION" to { MINOS_CHAMPION },
        "MINOTAUR" to { MINOTAUR },
        "GAIA_CONSTRUCT" to { GAIA_CONSTRUCT },
        "HARPY" to { HARPY },
        "CRETAN_BULL" to { CRETAN_BULL },
        "STRANDED_NYMPH" to { STRANDED_NYMPH },
        "SIAMESE_LYNXES" to { SIAMESE_LYNXES },
        "MINOS_HUNTER" to { MINOS_HUNTER },
        "TOTAL_MOBS" to { TOTAL_MOBS },
        "MINOS_INQUISITOR_LS" to { MINOS_INQUISITOR_LS },
        "KING_MINOS_LS" to { KING_MINOS_LS },
        "MANTICORE_LS" to { MANTICORE_LS },
        "SPHINX_LS" to { SPHINX_LS },
    )
    /**
     * Locale.US fixes '.' as the decimal separator; two places with half-up rounding, so 2/3 of
     * 100 prints as "66.67".
     */
    private val PERCENT_FORMAT = DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).apply {
        roundingMode = RoundingMode.HALF_UP
    }
    /**
     * Base chances in percent, keyed first by lowercase rarity and then by a short drop key; an
     * unlisted rarity gives getChance an empty map.
     */
    private val BASE_CHANCES_PERCENT = mapOf(
        "epic" to mapOf("stick" to 0.3, "relic" to 0.05),
        "legendary" to mapOf(
            "chim" to 2.0,
            "stick" to 0.35,
            "relic" to 0.1,
            "food" to 0.5,
            "looting" to 0.5
        ),
        "mythic" to mapOf(
            "chim" to 2.5,
            "stick" to 0.4,
            "relic" to 0.15,
            "food" to 1.0,
            "looting" to 0.5,
            "wool" to 0.75,
            "core" to 0.75,
            "stinger" to 1.5
        )
    )

    /**
     * With mobName, the result is items per kill of that mob; without it, propertyName is read as
     * a mob and divided by TOTAL_MOBS, giving that mob's share. Example: 3 items over 150 kills
     * gives "2.00". Unknown names count as 0.
     */
    fun calcPercentOneReflectively(items: DianaItemsData, mobs: DianaMobsData, propertyName: String, mobName: String? = null): String {
        return if (mobName != null) {
            val itemCount = getItemCount(items, propertyName)
            val mobCount = getMobCount(mobs, mobName)
            calcPercentOne(itemCount, mobCount)
        } else {
            val mobCount = getMobCount(mobs, propertyName)
            val totalMobs = mobs.TOTAL_MOBS
            calcPercentOne(mobCount, totalMobs)
        }
    }

    private fun getItemCount(items: DianaItemsData, propertyName: String): Int {
        ITEM_COUNT_GETTERS[propertyName]?.let { return it(items) }
        // Fall back to a reflective lookup; non-Int values count as 0
        val property = ITEM_PROPERTIES[propertyName]
        return (property?.call(items) as? Int) ?: 0
    }

    private fun getMobCount(mobs: DianaMobsData, propertyName: String): Int {
        MOB_COUNT_GETTERS[propertyName]?.let { return it(mobs) }
        // Fall back to a reflective lookup; non-Int values count as 0
        val property = MOB_PROPERTIES[propertyName]
        return (property?.call(mobs) as? Int) ?: 0
    }

    fun calcPercentOne(itemCount: Int, mobCount: Int): String {
        // A mob count of zero or below yields "0.00" instead of dividing by zero.
        val percentage = if (mobCount <= 0) 0.0 else (itemCount.toDouble() / mobCount) * 100
        return PERCENT_FORMAT.format(percentage)
    }

    fun getMagicFind(mf: String): Int {
        // Formatting codes are removed first so they cannot split the pattern; with no match the
        // result is 0.
        val match = MF_REGEX.find(TextUtil.removeFormatting(mf)) ?: return 0
        // toIntOrNull also returns null for numbers too large for Int, which therefore become 0.
        return match.groupValues[1].replace(",", "").toIntOrNull() ?: 0
    }

    internal fun getBurrowsPerHr(tracker: DianaTracker, timer: SboTimerManager.SBOTimer): Double {
        val hr: Double = timer.getHourTime()
        // Returns 0.0 while no time has been counted, avoiding division by zero.
        if (hr <= 0) return 0.0

        val totalBurrows: Int = tracker.items.TOTAL_BURROWS
        // Example: 45 burrows over 1.5 hours gives 30.0; BigDecimal rounds to two decimals, half
        // up.
        return BigDecimal.valueOf(totalBurrows / hr).setScale(2, RoundingMode.HALF_UP).toDouble()
    }


    internal fun getMobsPerHr(tracker: DianaTracker, timer: SboTimerManager.SBOTimer): Double {
        val hr: Double = timer.getHourTime()
        if (hr <= 0) return 0.0

        val totalMobs: Int = tracker.mobs.TOTAL_MOBS
        return BigDecimal.valueOf(totalMobs / hr).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    fun getChance(mf: Int, rarity: String, lootshare: Boolean = false): Map<String, Double> {
        // Example: mf 200 gives a multiplier of 3.0, and 0.6 with lootshare.
        val multiplier = 1.0 + mf / 100.0
        // Lootshare drops are a fifth as likely
        val adjustedMultiplier = if (lootshare) multiplier / 5.0 else multiplier
        val base = BASE_CHANCES_PERCENT[rarity.lowercase().trim()].orEmpty()
        // Values are fractions, not percents: mythic "chim" at 2.5 with mf 200 gives 0.025 × 3 =
        // 0.075.
        return base.mapValues { (_, percent) -> (percent / 100.0) * adjustedMultiplier }
    }

    fun formatChances(chance: Double, label: String): String {
        // Locale.ROOT keeps '.' as the separator regardless of the system locale.
        val percent = String.format(Locale.ROOT, "%.2f", chance * 100.0)
        // Example: chance 0.075 shows "7.50%" and 1/13.33 rounds to "1/13".
        val oneIn = (1.0 / chance).roundToInt()
        val approx = " §7(§b1/$oneIn§7)"
        return "§eChance: §b$percent%$approx $label"
    }

    fun formatMagicFind(mf: Int): String = "§7[MF:$mf]"
}
