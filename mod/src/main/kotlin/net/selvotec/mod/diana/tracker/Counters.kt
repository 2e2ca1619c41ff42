/*
 * Binds string counter ids to mutable Int or Long properties of DianaItemsData and DianaMobsData
 * through Kotlin reflection, so counters can be read or changed by id. add writes into a given
 * DianaTracker, while mayorCount and totalCount read the mayor and total trackers held by
 * DataManager. isEmpty checks whether every Int counter of a tracker is zero. Ids must match the
 * declared property name exactly, case included.
 */
package net.selvotec.mod.diana.tracker

import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaItemsData
import net.selvotec.mod.utils.data.configs.diana.DianaMobsData
import net.selvotec.mod.utils.data.configs.diana.DianaTracker
import kotlin.reflect.KMutableProperty1

object Counters {
    // Counter properties keyed by their property name
    private val items: Map<String, KMutableProperty1<DianaItemsData, Int>> = listOf(
        DianaItemsData::GRIFFIN_FEATHER,
        DianaItemsData::MYTHOS_FRAGMENT,
        DianaItemsData::CROWN_OF_GREED,
        DianaItemsData::WASHED_UP_SOUVENIR,
        DianaItemsData::SHIMMERING_WOOL,
        DianaItemsData::SHIMMERING_WOOL_LS,
        DianaItemsData::MANTI_CORE,
        DianaItemsData::MANTI_CORE_LS,
        DianaItemsData::CHIMERA,
        DianaItemsData::CHIMERA_LS,
        DianaItemsData::BRAIN_FOOD,
        DianaItemsData::BRAIN_FOOD_LS,
        DianaItemsData::LOOTING_7,
        DianaItemsData::LOOTING_7_LS,
        DianaItemsData::FATEFUL_STINGER,
        DianaItemsData::FATEFUL_STINGER_LS,
        DianaItemsData::BRAIDED_GRIFFIN_FEATHER,
        DianaItemsData::DAEDALUS_STICK,
        DianaItemsData::CRETAN_URN,
        DianaItemsData::DWARF_TURTLE_SHELMET,
        DianaItemsData::ANTIQUE_REMEDIES,
        DianaItemsData::CROCHET_TIGER_PLUSHIE,
        DianaItemsData::ENCHANTED_ANCIENT_CLAW,
        DianaItemsData::ANCIENT_CLAW,
        DianaItemsData::MINOS_RELIC,
        DianaItemsData::ENCHANTED_GOLD,
        DianaItemsData::HILT_OF_REVELATIONS,
        DianaItemsData::TOTAL_BURROWS,
        DianaItemsData::KING_MINOS_SHARD,
        DianaItemsData::SPHINX_SHARD,
        DianaItemsData::MINOTAUR_SHARD,
        DianaItemsData::CRETAN_BULL_SHARD,
        DianaItemsData::HARPY_SHARD,
        DianaItemsData::MYTHOLOGICAL_DYE,
        DianaItemsData::MYTH_THE_FISH,
        DianaItemsData::FAKE_SHURIKEN
    ).associateBy { it.name }
    /**
     * Coin counters are Long, so add widens the Int amount when summing; mayorCount, totalCount
     * and isEmpty never read these.
     */
    private val coins: Map<String, KMutableProperty1<DianaItemsData, Long>> = listOf(
        DianaItemsData::COINS,
        DianaItemsData::SCAVENGER_COINS,
        DianaItemsData::FISH_COINS
    ).associateBy { it.name }
    /**
     * Mob counters are read from and written to tracker.mobs, not tracker.items.
     */
    private val mobs: Map<String, KMutableProperty1<DianaMobsData, Int>> = listOf(
        DianaMobsData::KING_MINOS,
        DianaMobsData::MANTICORE,
        DianaMobsData::MINOS_INQUISITOR,
        DianaMobsData::SPHINX,
        DianaMobsData::MINOS_CHAMPION,
        DianaMobsData::MINOTAUR,
        DianaMobsData::GAIA_CONSTRUCT,
        DianaMobsData::HARPY,
        DianaMobsData::CRETAN_BULL,
        DianaMobsData::STRANDED_NYMPH,
        DianaMobsData::SIAMESE_LYNXES,
        DianaMobsData::MINOS_HUNTER,
        DianaMobsData::TOTAL_MOBS,
        DianaMobsData::MINOS_INQUISITOR_LS,
        DianaMobsData::KING_MINOS_LS,
        DianaMobsData::MANTICORE_LS,
        DianaMobsData::SPHINX_LS
    ).associateBy { it.name }

    /**
     * An unknown id matches no map and changes nothing. The three lookups are independent, so a
     * name present in two maps would be bumped in both. For example, GRIFFIN_FEATHER at 4 with
     * amount 3 becomes 7; a negative amount lowers the count.
     */
    fun add(tracker: DianaTracker, item: String, amount: Int) {
        items[item]?.let { it.set(tracker.items, it.get(tracker.items) + amount) }
        coins[item]?.let { it.set(tracker.items, it.get(tracker.items) + amount) }
        mobs[item]?.let { it.set(tracker.mobs, it.get(tracker.mobs) + amount) }
    }

    /**
     * Gives null for any id that is not an item counter, including mob and coin ids.
     */
    fun mayorCount(itemId: String): Int? =
        items[itemId]?.get(DataManager.dianaTrackerMayorData.items)

    /**
     * Items are tried before mobs, and coin or unknown ids fall through to 0.
     */
    fun totalCount(id: String): Int =
        items[id]?.get(DataManager.dianaTrackerTotalData.items)
            ?: mobs[id]?.get(DataManager.dianaTrackerTotalData.mobs)
            ?: 0

    /**
     * Coins are not checked, so a tracker holding only coins still counts as empty; all() stops at
     * the first nonzero counter.
     */
    fun isEmpty(tracker: DianaTracker): Boolean =
        mobs.values.all { it.get(tracker.mobs) == 0 }
                && items.values.all { it.get(tracker.items) == 0 }
}
