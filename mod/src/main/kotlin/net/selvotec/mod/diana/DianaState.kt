package net.selvotec.mod.diana

import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.InventoryUtils
import net.selvotec.mod.utils.time.TimeUtil

/** What the Diana parts ask of the player's state. */
object DianaState {
    private const val LOOT_SHARE_MS = 2000L
    private var lootShareAt = 0L

    val hasSpade: Boolean get() = InventoryUtils.isHoldingDianaSpade()

    fun init() {
        Register.onChatMessage(Regex("^LOOT SHARE You received loot for assisting .+!$")) { _, _ ->
            lootShareAt = TimeUtil.currentTimeMillis()
        }
    }

    /** True for a short while after the server told of loot shared with the player. */
    fun gotLootShareRecently(): Boolean = TimeUtil.currentTimeMillis() - lootShareAt <= LOOT_SHARE_MS
}
