package net.selvotec.mod.utils.game

import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.http.SboApi
import net.selvotec.mod.utils.math.NumberUtil

/** Item prices by SkyBlock id, from the backend's price list (fetched at start and every 10 minutes). */
object ItemPrices {
    private class Price(val price: Long, val bazaar: Boolean)

    @Volatile private var prices: Map<String, Price> = emptyMap()

    fun init() {
        fetch()
        Register.onTick(20 * 60 * 10) { fetch() }
    }

    private fun fetch() {
        SboApi.itemPrices().toJsonObject { obj ->
            prices = obj.mapValues { (_, v) ->
                val o = v.jsonObject
                Price(o["price"]?.jsonPrimitive?.long ?: 0L, o["bazaar"]?.jsonPrimitive?.boolean ?: false)
            }
        }.error { SBOKotlin.logger.warn("[sbo] Could not get item prices: ${it.message}") }
    }

    /** The price of [amount] of the item; 0 when it has none. */
    fun getItemPrice(id: String, amount: Int = 1): Long = (prices[id]?.price ?: 0L) * amount

    fun getItemPriceFormatted(id: String, amount: Int = 1): String = NumberUtil.formatNumber(getItemPrice(id, amount))

    fun onBazaar(id: String): Boolean = prices[id]?.bazaar ?: false
}
