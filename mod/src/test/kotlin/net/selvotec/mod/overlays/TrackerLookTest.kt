/*
 * Checks the compact tracker look and how the loot tracker prices items and works out profit. The
 * hub entry is a field initializer, so every test starts in the hub. leave puts every touched
 * setting, backend price and tracker count back and leaves the hub.
 */
package net.selvotec.mod.overlays

import net.minecraft.client.DeltaTracker
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.selvotec.mod.TestHost
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.settings.categories.Trackers.CompactTracker
import net.selvotec.mod.settings.categories.Trackers.PriceSource
import net.selvotec.mod.settings.categories.Trackers.TrackerMode
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.game.ItemPrices
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The compact look of the trackers and the loot tracker's prices and profit. */
class TrackerLookTest {
    private val host = TestHost.also { it.mc }
    /**
     * JUnit makes a new instance per test method, so this runs before each test; leave removes the
     * id again.
     */
    private val area = inHubWithSpade()
    private val tracker = DataManager.dianaTrackerMayorData

    /**
     * Two ticks first, so a setting or count changed just before has reached the overlay lines.
     */
    private fun hud(): List<String> {
        host.ticks(2)
        host.mc.gui.extractRenderState(DeltaTracker.ONE, true, true)
        return host.mc.gui.hud.texts
    }

    @AfterEach
    fun leave() {
        Trackers.compactTrackers = emptySet()
        Trackers.mobTracker = TrackerMode.OFF
        Trackers.excludeCoinsFromProfit = false
        Trackers.priceSource = PriceSource.MARKET
        Trackers.bazaarSettingDiana = Trackers.BazaarPrice.SELLOFFER
        // Drops the bazaar figures a test put on the backend.
        host.backend.quickStatus.clear()
        tracker.items.CHIMERA = 0; tracker.items.CHIMERA_LS = 0; tracker.mobs.MINOS_INQUISITOR = 0
        tracker.items.DAEDALUS_STICK = 0; tracker.items.COINS = 0; tracker.items.ENCHANTED_GOLD = 0
        host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))
    }

    @Test
    fun theCompactLookShowsTheMainLootAndTheRareMobsByShortNameWithTheirLootshareAfterAPlus() {
        // The compact look uses short names and puts lootshare after a plus: 2 Chimeras with 1
        // lootshare show as 2+1.
        tracker.items.CHIMERA = 2; tracker.items.CHIMERA_LS = 1; tracker.mobs.MINOS_INQUISITOR = 5
        Trackers.mobTracker = TrackerMode.EVENT
        Trackers.compactTrackers = setOf(CompactTracker.LOOT, CompactTracker.MOBS)
        val hud = hud()
        assertTrue(hud.containsAll(listOf("Loot", "Chim", "2+1", "Mobs", "Inq", "5")), hud.toString())
        assertFalse(hud.any { it.contains("Diana Loot") || it.contains("Diana Mobs") }, hud.toString())
    }

    @Test
    fun theLootPricesAndTheProfitFollowThePriceSourceAndTheCoinsSetting() {
        tracker.items.DAEDALUS_STICK = 2; tracker.items.COINS = 50_000
        // The backend has no market price for the Stick; its NPC price is 500k.
        assertFalse(hud().contains("1M"))
        // With NPC prices only, 2 Sticks at 500k make 1M, and the 50,000 coins bring the profit to
        // 1.05M; excluding coins removes the 1.05M.
        Trackers.priceSource = PriceSource.NPC_ONLY
        assertTrue(hud().containsAll(listOf("1M", "1.05M")), hud().toString())
        Trackers.excludeCoinsFromProfit = true
        assertFalse(hud().contains("1.05M"), hud().toString())
    }

    @Test
    fun aBazaarLootPriceIsTheSellOfferOrTheInstasellAsTheBazaarSettingSays() {
        tracker.items.ENCHANTED_GOLD = 10
        // Ten Enchanted Gold show 900k with the sell offer setting and 700k with instasell, so the
        // sell offer uses 90,000 and instasell 70,000.
        host.backend.quickStatus["ENCHANTED_GOLD"] = doubleArrayOf(70_000.0, 90_000.0)
        // The price list is asked again every 10 minutes.
        host.ticks(20 * 60 * 10)
        // Waits for the fetched prices to reach ItemPrices.
        host.tickUntil { ItemPrices.getLootPrice("ENCHANTED_GOLD") > 0 }
        assertTrue(hud().contains("900k"), hud().toString())
        Trackers.bazaarSettingDiana = Trackers.BazaarPrice.INSTASELL
        assertTrue(hud().contains("700k"), hud().toString())
    }
}
