package net.selvotec.mod.diana.tracker

import kotlin.reflect.KMutableProperty1

import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaItemsData
import net.selvotec.mod.utils.data.configs.diana.DianaMobsData
import net.selvotec.mod.utils.data.configs.diana.DianaTracker

/* --- Tracker counters looked up by their property name --- */
object Counters {

    /**
     * Keys are the property names, so an id passed in must equal a property name exactly; anything
     * else matches no counter.
     */
    private val items: Map<String, KMutableProperty1<DianaItemsData, Int>> = listOf(
        itemProperty1, itemProperty2, itemProperty3, itemProperty4,
        itemProperty5, itemProperty6, itemProperty7, itemProperty8, itemProperty9,
        itemProperty10, itemProperty11, itemProperty12, itemProperty13, itemProperty14,
        itemProperty15, itemProperty16, itemProperty17, itemProperty18, itemProperty19,
        itemProperty20, itemProperty21, itemProperty22, itemProperty23, itemProperty24,
        itemProperty25, itemProperty26, itemProperty27, itemProperty28, itemProperty29,
        itemProperty30, itemProperty31, itemProperty32, itemProperty33, itemProperty34,
        itemProperty35, itemProperty36
    ).associateBy { it.name }

    /**
     * Coin counters are Long fields of the items data, and the Int amount widens on add. isEmpty,
     * totalCount and mayorCount never read them.
     */
    private val coins: Map<String, KMutableProperty1<DianaItemsData, Long>> = listOf(
        coinProperty1, coinProperty2, coinProperty3
    ).associateBy { it.name }

    /**
     * Mob counters live in the tracker's mobs data, apart from items and coins.
     */
    private val mobs: Map<String, KMutableProperty1<DianaMobsData, Int>> = listOf(
        mobProperty1, mobProperty2, mobProperty3, mobProperty4, mobProperty5, mobProperty6,
        mobProperty7, mobProperty8, mobProperty9, mobProperty10, mobProperty11, mobProperty12,
        mobProperty13, mobProperty14, mobProperty15, mobProperty16, mobProperty17
    ).associateBy { it.name }

    /* --- Add an amount to the matching item, coin and mob counters.
           Each map is checked on its own --- */
    fun add(tracker: DianaTracker, item: String, amount: Int) {
        // One name can hit several maps and is added to each; a name found in none is ignored
        // without error.
        items[item]?.let { it.set(tracker.items, it.get(tracker.items) + amount) }
        coins[item]?.let { it.set(tracker.items, it.get(tracker.items) + amount) }
        mobs[item]?.let { it.set(tracker.mobs, it.get(tracker.mobs) + amount) }
    }

    /* --- Count of one item in the mayor tracker, null when the id is
           no tracked item --- */
    fun mayorCount(itemId: String): Int? =
        items[itemId]?.get(DataManager.dianaTrackerMayorData.items)

    /* --- Total count (items, then mobs) of one tracked id, 0 if unknown --- */
    fun totalCount(id: String): Int =
        items[id]?.get(DataManager.dianaTrackerTotalData.items)
            ?: mobs[id]?.get(DataManager.dianaTrackerTotalData.mobs)
            ?: 0

    /* --- Is every mob and item counter of a tracker zero --- */
    fun isEmpty(tracker: DianaTracker): Boolean =
        mobs.values.all { it.get(tracker.mobs) == 0 } && items.values.all { it.get(tracker.items) == 0 }
}
