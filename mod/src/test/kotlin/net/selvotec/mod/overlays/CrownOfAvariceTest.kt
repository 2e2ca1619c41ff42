/*
 * Checks how coins from the Crown of Avarice are counted. The "Coins Consumed" lore of the worn
 * helmet is read again whenever the head slot changes. Once a chat command makes a crown primary,
 * only growth over that crown's own last reading is added to the event tracker's COA_COINS. Each
 * crown is told apart by the custom data uuid built into the test items.
 */
package net.selvotec.mod.overlays

import net.minecraft.client.DeltaTracker
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData
import net.minecraft.world.item.component.ItemLore
import net.selvotec.mod.TestHost
import net.selvotec.mod.utils.data.DataManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CrownOfAvariceTest {
    private val host = TestHost.also { it.mc }

    /**
     * Builds a helmet whose custom data holds the id and uuid the counter goes by, with the given
     * lore lines.
     */
    private fun item(id: String, uuid: String, vararg lore: String) = ItemStack("golden_helmet").apply {
        set(DataComponents.CUSTOM_DATA, CustomData.of(CompoundTag().apply { putString("id", id); putString("uuid", uuid) }))
        set(DataComponents.LORE, ItemLore(lore.map { Component.literal(it) }))
    }

    /**
     * Two ticks let the counter see the new head slot before the next step.
     */
    private fun wear(stack: ItemStack) {
        host.mc.player!!.setItemSlot(EquipmentSlot.HEAD, stack)
        host.ticks(2)
    }

    @Test
    fun theWornPrimaryCrownsConsumedCoinsAreCountedAndAnotherCrownMadePrimaryStartsFromItsOwn() {
        val area = inHubWithSpade()
        wear(item("CROWN_OF_AVARICE", "crown-1", "§7Coins Consumed: §6100,000,000"))
        // Making the worn crown primary sets its 100,000,000 as the base; before is read after
        // this, so only later growth should be added.
        host.type("sbosetprimarycoa")
        val items = DataManager.dianaTrackerMayorData.items
        val before = items.COA_COINS

        // Same uuid with 103,500,000: the 3,500,000 difference is added to COA_COINS.
        wear(item("CROWN_OF_AVARICE", "crown-1", "§7Coins Consumed: §6103,500,000"))
        assertEquals(before + 3_500_000, items.COA_COINS)
        host.mc.gui.extractRenderState(DeltaTracker.ONE, true, true)
        // The HUD shows the crown's 103,500,000 in short form as 103.5M; the texts are the failure
        // message.
        assertTrue(host.mc.gui.hud.texts.contains("103.5M"), host.mc.gui.hud.texts.toString())

        // Another helmet counts nothing; a second crown made primary counts from its own coins.
        wear(item("LEATHER_HELMET", "cap"))
        // The new crown is worn but not yet primary, so nothing is counted; after the command,
        // 501,000,000 over its own 500,000,000 adds 1,000,000, for 4,500,000 in all.
        wear(item("CROWN_OF_AVARICE", "crown-2", "§7Coins Consumed: §6500,000,000"))
        host.type("sbosetprimarycoa")
        wear(item("CROWN_OF_AVARICE", "crown-2", "§7Coins Consumed: §6501,000,000"))
        assertEquals(before + 4_500_000, items.COA_COINS)
        assertEquals("crown-2", DataManager.dianaStatsData.currentCoaUuid)
        // Removing the hub's tab entry leaves the hub for later tests.
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
    }
}
