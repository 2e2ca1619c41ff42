package net.selvotec.mod.diana

import net.selvotec.mod.diana.tracker.RareDrops
import net.selvotec.mod.diana.tracker.Tracker
import net.selvotec.mod.diana.tracker.toItemId
import net.selvotec.mod.diana.tracker.value
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.InventoryUtils
import net.selvotec.mod.utils.time.TimeUtil

/** What the Diana parts ask of the player's state. */
object DianaState {
    private const val LOOT_SHARE_MS = 2000L
    private const val ASSUMED_LS_RANGE = 32.0
    private var lootShareAt = 0L
    /** Another player's rare mob that died within range, until a LOOT SHARE message counts it. */
    private var nearbyDeath: RareMob? = null
    private var nearbyDeathAt = 0L

    val hasSpade: Boolean get() = InventoryUtils.isHoldingDianaSpade()

    fun init() {
        Register.onChatMessage(Regex("^LOOT SHARE You received loot for assisting .+!$")) { _, _ ->
            lootShareAt = TimeUtil.currentTimeMillis()
            nearbyDeath?.takeIf { lootShareAt - nearbyDeathAt <= LOOT_SHARE_MS }?.let(::countLootshared)
        }
    }

    /**
     * Another player's rare mob dying within 32 blocks is lootshared when a LOOT SHARE message follows it;
     * with Assume All LS, a King, Inquisitor or Manticore is at once.
     */
    fun onOthersRareMobDeath(mob: RareMob, distanceSq: Double) {
        if (distanceSq > ASSUMED_LS_RANGE * ASSUMED_LS_RANGE) return
        nearbyDeath = mob
        nearbyDeathAt = TimeUtil.currentTimeMillis()
        if (Trackers.assumeAllLS && mob != RareMob.SPHINX) {
            lootShareAt = nearbyDeathAt
            countLootshared(mob)
        }
    }

    /** A lootshared mob counts once as `<MOB>_LS` and bumps the LS "since" counters of the drops it can give. */
    private fun countLootshared(mob: RareMob) {
        nearbyDeath = null
        Tracker.trackItem(toItemId(mob.display) + "_LS", 1, false)
        RareDrops.rareDrops.filter { it.mob == mob }.forEach { it.lsSince.value++ }
    }

    /** A lootshare of [mob] that `LootshareDisplay` confirmed (1% of its health dealt) counts as loot shared, once per mob. */
    fun claimConfirmedLootshare(mob: RareMob) {
        if (LootshareDisplay.consumeConfirmedLootshare(mob.display)) lootShareAt = TimeUtil.currentTimeMillis()
    }

    /** True for a short while after the server told of loot shared with the player. */
    fun gotLootShareRecently(): Boolean = TimeUtil.currentTimeMillis() - lootShareAt <= LOOT_SHARE_MS
}
