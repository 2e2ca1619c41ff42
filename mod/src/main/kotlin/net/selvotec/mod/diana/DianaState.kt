package net.selvotec.mod.diana

import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.InventoryUtils
import net.selvotec.mod.utils.time.TimeUtil

/** What the Diana parts ask of the player's state. */
object DianaState {
    private const val LOOT_SHARE_MS = 2000L
    private const val ASSUMED_LS_RANGE = 32.0
    private var lootShareAt = 0L

    val hasSpade: Boolean get() = InventoryUtils.isHoldingDianaSpade()

    fun init() {
        Register.onChatMessage(Regex("^LOOT SHARE You received loot for assisting .+!$")) { _, _ ->
            lootShareAt = TimeUtil.currentTimeMillis()
        }
    }

    /** With Assume All LS, another player's King, Inquisitor or Manticore dying within 32 blocks counts as loot shared. */
    fun onOthersRareMobDeath(mob: RareMob, distanceSq: Double) {
        if (Trackers.assumeAllLS && mob != RareMob.SPHINX && distanceSq <= ASSUMED_LS_RANGE * ASSUMED_LS_RANGE) {
            lootShareAt = TimeUtil.currentTimeMillis()
        }
    }

    /** A lootshare of [mob] that `LootshareDisplay` confirmed (1% of its health dealt) counts as loot shared, once per mob. */
    fun claimConfirmedLootshare(mob: RareMob) {
        if (LootshareDisplay.consumeConfirmedLootshare(mob.display)) lootShareAt = TimeUtil.currentTimeMillis()
    }

    /** True for a short while after the server told of loot shared with the player. */
    fun gotLootShareRecently(): Boolean = TimeUtil.currentTimeMillis() - lootShareAt <= LOOT_SHARE_MS
}
