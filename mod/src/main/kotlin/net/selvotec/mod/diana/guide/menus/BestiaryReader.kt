package net.selvotec.mod.diana.guide.menus

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.ProfileSaved
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.time.TimeUtil

/**
 * Reads the Mythological Creatures bestiary menu and stores, per mob, its tier,
 * current Magic Find, the Magic Find at the tier cap and its mob types.
 */
object BestiaryReader {

    private const val MENU_ITEMS_DELAY_MS = 500L
    private const val MENU_TITLE = "Mythological Creatur"

    private val TIER = Regex("\\s([IVXLC]+)$")
    private val MAGIC_FIND = Regex("^\\+([0-9][0-9.,]*)\\s+\\S\\s+Magic Find\$")
    private val CAP = Regex("Capped at Tier (\\d+)")

    private const val TYPES = "Mob Types:"
    private const val MAXED = "(MAX!)"

    private val ROMAN = mapOf('I' to 1, 'V' to 5, 'X' to 10, 'L' to 50, 'C' to 100)

    private val saved = ProfileSaved("bestiary.json", BestiaryState.serializer(), "Bestiary")

    val mobs: Map<String, BestiaryMob>? get() = saved.get()?.mobs
    val readAt: Long? get() = saved.get()?.readAt

    fun onMenuOpen(event: GuiOpenEvent) {
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        if (TextUtil.removeFormatting(screen.title.string).contains(MENU_TITLE).not()) return
        // The read is deferred so the menu's slots have time to fill.
        TickScheduler.sleep(MENU_ITEMS_DELAY_MS) { read(screen) }
    }

    private fun read(screen: AbstractContainerScreen<*>) {
        val playerInventory = SBOKotlin.mc.player?.inventory
        val mobs = screen.menu.slots
            .filter { it.container !== playerInventory && !it.item.isEmpty }
            .mapNotNull { slot ->
                val lore = ItemLookup(slot.item).cleanLoreList.map { it.trim() }

                // Only items with a "Mob Types:" line are bestiary mobs.
                val types = lore.firstOrNull { it.startsWith(TYPES) } ?: return@mapNotNull null

                val name = TextUtil.removeFormatting(slot.item.hoverName.string).trim()
                val tier = TIER.find(name)?.groupValues?.get(1)?.let { roman(it) } ?: 0

                // Commas are dropped before parsing, so "+1,234.5" becomes 1234.5. No matching
                // line gives 0.0.
                val magicFind = lore.firstNotNullOfOrNull { MAGIC_FIND.find(it)?.groupValues?.get(1) }
                    ?.replace(",", "")?.toDoubleOrNull() ?: 0.0

                // Max Magic Find is the current value if maxed, otherwise the
                // per-tier value extrapolated to the tier cap.
                val cap = lore.firstNotNullOfOrNull { CAP.find(it)?.groupValues?.get(1)?.toIntOrNull() }
                val maxed = lore.any { it.contains(MAXED) }
                val maxMagicFind = when {
                    maxed -> magicFind
                    // Magic Find is treated as growing linearly per tier. At tier 4 with +8, a cap
                    // of 10 gives 8 / 4 * 10 = 20. The tier > 0 check avoids dividing by zero.
                    cap != null && tier > 0 -> magicFind / tier * cap
                    else -> null
                }

                // The key drops the tier numeral, so "Zombie IV" is stored as "Zombie" and
                // replaces any earlier tier for that name.
                name.replace(TIER, "").trim() to BestiaryMob(tier, magicFind, maxMagicFind, typesOf(types))
            }
            .toMap()

        // Nothing read leaves the save untouched; new entries are merged into the stored ones.
        if (mobs.isEmpty()) return
        val current = saved.get() ?: BestiaryState()
        saved.set(current.copy(mobs = current.mobs + mobs, readAt = TimeUtil.currentTimeMillis()))
    }

    private fun typesOf(line: String): List<String> = line
        .removePrefix(TYPES)
        .split(",")
        // Strip leading non-letter characters (symbols) from each type.
        .map { it.trim().dropWhile { char -> !char.isLetter() }.trim() }
        .filter { it.isNotEmpty() }

    /**
     * TIER only captures I, V, X, L and C, so getValue finds every letter.
     */
    private fun roman(text: String): Int {
        var result = 0
        text.forEachIndexed { i, c ->
            val value = ROMAN.getValue(c)
            val next = text.getOrNull(i + 1)?.let { ROMAN.getValue(it) } ?: 0
            // A letter smaller than the next one is subtracted, so "IX" gives -1 + 10 = 9. The
            // last letter is compared with 0, so it is always added.
            result += if (value < next) -value else value
        }
        return result
    }
}
