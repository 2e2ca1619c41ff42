package net.selvotec.mod.utils.game

import net.minecraft.core.component.DataComponents
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.utils.events.Register

object InventoryUtils {
    private val DIANA_SPADES = setOf("ANCESTRAL_SPADE", "ARCHAIC_SPADE", "DEIFIC_SPADE")

    private var spadeSince: Long? = null

    fun init() {
        Register.onTick(1) { dianaSpadeHeldSince() }
    }

    /** The SkyBlock item id kept in the item's custom data, or null for a plain item. */
    fun skyblockId(stack: ItemStack): String? =
        stack.get(DataComponents.CUSTOM_DATA)?.copyTag()?.getStringOr("id", "")?.ifEmpty { null }

    fun isHoldingDianaSpade(): Boolean = mc.player?.mainHandItem?.let { skyblockId(it) in DIANA_SPADES } == true

    /** The nano time the Diana spade came into the main hand, or null while it isn't held. */
    fun dianaSpadeHeldSince(): Long? {
        if (!isHoldingDianaSpade()) spadeSince = null
        else if (spadeSince == null) spadeSince = System.nanoTime()
        return spadeSince
    }
}

/** A Crown of Avarice, told by its SkyBlock id. */
fun isCrownOfAvarice(stack: ItemStack?): Boolean = stack != null && InventoryUtils.skyblockId(stack) == "CROWN_OF_AVARICE"
