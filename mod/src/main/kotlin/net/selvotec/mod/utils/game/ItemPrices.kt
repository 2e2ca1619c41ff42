package net.selvotec.mod.utils.game

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.overlays.DianaLoot
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.data.QuickStatus
import net.selvotec.mod.utils.data.configs.npcSellValueMap
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.http.SboApi
import net.selvotec.mod.utils.math.NumberUtil

/** Item prices by SkyBlock id, from the backend's price list (fetched at start and every 10 minutes). */
object ItemPrices {
    private class Price(val price: Long, val bazaar: Boolean, val quickStatus: QuickStatus?)

    /** The pet item drops and the Hilt, priced at their NPC value with the price source "NPC for some items". */
    private val NPC_ITEMS = setOf("CRETAN_URN", "DWARF_TURTLE_SHELMET", "ANTIQUE_REMEDIES", "WASHED_UP_SOUVENIR", "CROCHET_TIGER_PLUSHIE", "HILT_OF_REVELATIONS")

    @Volatile private var prices: Map<String, Price> = emptyMap()

    fun init() {
        fetch()
        Register.onTick(20 * 60 * 10) { fetch() }
    }

    private fun fetch() {
        SboApi.itemPrices().toJsonObject { obj ->
            prices = obj.mapValues { (_, v) ->
                val o = v.jsonObject
                Price(o["price"]?.jsonPrimitive?.long ?: 0L, o["bazaar"]?.jsonPrimitive?.boolean ?: false,
                    o["quickStatus"]?.let { Json.decodeFromJsonElement(QuickStatus.serializer(), it) })
            }
            // The loot tracker shows the new prices.
            DianaLoot.updateLines()
        }.error { SBOKotlin.logger.warn("[sbo] Could not get item prices: ${it.message}") }
    }

    /** The price of [amount] of the item; 0 when it has none. */
    fun getItemPrice(id: String, amount: Int = 1): Long = (prices[id]?.price ?: 0L) * amount

    fun getItemPriceFormatted(id: String, amount: Int = 1): String = NumberUtil.formatNumber(getItemPrice(id, amount))

    /** The loot price of [amount] of the item from the Trackers price source; NPC prices are 0 for items without one. */
    fun getLootPrice(id: String, amount: Int = 1): Long =
        if (Trackers.npcOnlyPrices || Trackers.priceSource == Trackers.PriceSource.NPC_ITEMS && id in NPC_ITEMS)
            (npcSellValueMap[id] ?: 0) * amount.toLong()
        else prices[id]?.quickStatus?.let { bazaarPrice(it) * amount } ?: getItemPrice(id, amount)

    /** A bazaar item's loot price as Trackers -> Bazaar Setting says: instasell or sell offer. */
    private fun bazaarPrice(quick: QuickStatus): Long =
        (if (Trackers.bazaarSettingDiana == Trackers.BazaarPrice.INSTASELL) quick.sellPrice else quick.buyPrice).toLong()

    fun getLootPriceFormatted(id: String, amount: Int = 1): String = NumberUtil.formatNumber(getLootPrice(id, amount))

    fun onBazaar(id: String): Boolean = prices[id]?.bazaar ?: false
}
