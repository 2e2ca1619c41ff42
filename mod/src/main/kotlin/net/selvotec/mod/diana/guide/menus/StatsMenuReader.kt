package net.selvotec.mod.diana.guide.menus

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.GuideData
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent
import net.selvotec.mod.utils.game.ItemLookup

// Reads the stat menus to keep the guide's stat values current. Menu items are
// not loaded the moment the screen opens, so they are read after a short delay.
object StatsMenuReader {
    private const val MENU_ITEMS_DELAY_MS = 500L
    private const val EQUIPMENT = "Stats & Equipment"
    private const val FLAT_BONUSES = "Flat Bonuses"

    private val VALUE = Regex("""^Value: \+([0-9][0-9.,]*)""")
    private val ADDS_UP = Regex("""^Adds up to: \+([0-9][0-9.,]*)""")
    /**
     * \S* swallows a symbol stuck to the number, so "+10☘ Mithril Golem" still gives "Mithril
     * Golem" and 10.
     */
    private val SOURCE = Regex("""^\+([0-9][0-9.,]*)\S*\s+(.+)$""")

    val magicFind = StatRead("Magic Find", "magic-find.json") { GuideData.guide.magicFind.sources }
    val tracking = StatRead("Tracking", "tracking.json") { GuideData.guide.tracking.sources }
    private val stats = listOf(magicFind, tracking)

    fun onMenuOpen(event: GuiOpenEvent) {
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        val title = TextUtil.removeFormatting(screen.title.string)

        // Equipment menu: read the total of every stat.
        if (title.startsWith(EQUIPMENT)) {
            TickScheduler.sleep(MENU_ITEMS_DELAY_MS) {
                read(screen) { items -> stats.forEach { readTotal(it, items) } }
            }
            return
        }

        // Otherwise only a stat's flat bonuses menu or its overview menu is read.
        val stat = stats.firstOrNull { title.contains(it.stat) } ?: return
        // A flat bonuses title must begin with the stat's name; an overview title must begin with
        // "Stats" and end with it.
        val flatBonuses = title.startsWith(stat.stat) && title.contains(FLAT_BONUSES)
        val overview = title.startsWith("Stats") && title.endsWith(stat.stat)
        if (!flatBonuses && !overview) return

        TickScheduler.sleep(MENU_ITEMS_DELAY_MS) {
            read(screen) { items -> if (flatBonuses) readFlatBonuses(stat, items) else readOverview(stat, items) }
        }
    }

    // Grabs the useful items in the menu (skipping the player's inventory below it)
    // and hands them to the reader.
    private fun read(screen: AbstractContainerScreen<*>, use: (List<ItemStack>) -> Unit) {
        val inventory = SBOKotlin.mc.player?.inventory
        val items = screen.menu.slots
            .filter { it.container !== inventory && !it.item.isEmpty }
            .map { it.item }
        // Nothing is read while the slots are still empty, so values already held stay as they
        // are.
        if (items.isNotEmpty()) use(items)
    }

    // Equipment menu: the first "<Stat> <value>" line in the items' lore is the stat's total.
    private fun readTotal(stat: StatRead, items: List<ItemStack>) {
        // The value must end the line, and the escaped stat name only matches literally.
        val totalLine = Regex("""${Regex.escape(stat.stat)} ([0-9][0-9.,]*)$""")
        val value = items.flatMap { it.lore() }
            .firstNotNullOfOrNull { totalLine.find(it)?.groupValues?.get(1) } ?: return
        stat.update { it.copy(number(value)) }
    }

    // Stats overview: "Adds up to" gives the total; the source lines are kept
    // unless the flat bonuses have already been read.
    private fun readOverview(stat: StatRead, items: List<ItemStack>) {
        val lore = items.flatMap { it.lore() }
        stat.update { before ->
            val adds = lore.firstNotNullOfOrNull { ADDS_UP.find(it)?.groupValues?.get(1) }
            val total = if (adds != null) number(adds) else before.total
            // Once a flat bonuses read has marked the stat complete, the overview only refreshes
            // the total, so its coarser source lines never replace the detailed ones.
            if (before.complete) {
                before.copy(total)
            } else {
                before.copy(total, lore.mapNotNull { source(it) }.toMap())
            }
        }
    }

    // Flat bonuses menu: one item per source with a "Value: +N" line; the closest
    // non-empty line above it names its category.
    private fun readFlatBonuses(stat: StatRead, items: List<ItemStack>) {
        val sources = HashMap<String, Double>()
        items.forEach { item ->
            val lore = item.lore()
            val valueIndex = lore.indexOfFirst { VALUE.containsMatchIn(it) }
            if (valueIndex < 0) return@forEach
            val value = VALUE.find(lore[valueIndex])?.groupValues?.get(1) ?: return@forEach
            val withReason = lore.mapNotNull { source(it) }
            // Sources named in the lore win over the item's own name; a source seen again under
            // the same name keeps the later value.
            if (withReason.isNotEmpty()) { sources.putAll(withReason); return@forEach }

            val category = lore.take(valueIndex).lastOrNull { it.isNotEmpty() }
            val itemName = name(item.hoverName.string)
            // The key is "Item · Category", or just the item's name when the category is missing
            // or equal to it.
            sources["${if (category == null || category == itemName) itemName else "$itemName · $category"}"] = number(value)
        }
        if (sources.isEmpty()) return
        // The total is the sum of the collected sources, and the read is marked complete.
        stat.update(true) { it.copy(sources.values.sum(), sources, true) }
    }

    // "+10 ☘ Mithril Golem" -> "Mithril Golem" to 10.0
    private fun source(line: String): Pair<String, Double>? {
        val match = SOURCE.find(line) ?: return null
        return name(match.groupValues[2]) to number(match.groupValues[1])
    }

    private fun ItemStack.lore(): List<String> = ItemLookup(this).cleanLoreList.map { it.trim() }

    // Strips formatting and any leading symbols off an item name.
    private fun name(text: String): String =
        TextUtil.removeFormatting(text).trim().dropWhile { !it.isLetterOrDigit() }.trim()

    /**
     * "1,234.5" gives 1234.5; text that still fails to parse counts as 0.0.
     */
    private fun number(text: String): Double = text.replace(",", "").toDoubleOrNull() ?: 0.0
}
