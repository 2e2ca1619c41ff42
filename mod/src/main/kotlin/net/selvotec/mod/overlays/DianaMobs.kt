/*
 * Shows how many of each Diana mob were dug up, and each mob's share of all mobs, for the tracker
 * mode picked in the settings. view() reads the counters, drops hidden or unobtained rows, sorts
 * them and packs them into a View. That View is drawn either as legacy text lines or as a node
 * tree, and compactLines gives a short form with the rare mobs only. Hidden lines are stored as
 * "mob:<id>" keys, and clicks either switch badges, move rows or toggle those keys.
 */
package net.selvotec.mod.overlays

import net.minecraft.ChatFormatting
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.settings.categories.Trackers.CompactTracker
import net.selvotec.mod.settings.categories.Trackers.LineSort
import net.selvotec.mod.settings.categories.Trackers.TrackerLook
import net.selvotec.mod.settings.categories.Trackers.TrackerMode
import net.selvotec.mod.utils.math.NumberUtil
import net.selvotec.mod.utils.overlay.OverlayTextLine
import net.selvotec.mod.utils.overlay.isCraftingScreenOpen

/** The Diana mob tracker: the mobs dug up, with their share of all mobs. */
object DianaMobs : DianaOverlay<DianaMobs.View>(
    "DianaMobsOverlay", TrackerLook.MOBS, { Trackers.mobTracker != TrackerMode.OFF }, 10f, 200f,
    exampleLines = listOf(OverlayTextLine("§e§lDiana Mobs §7(Event)"), OverlayTextLine("§dInquisitor§7: §b1")),
) {
    // Holds everything one drawing needs; sort defaults to the sort label at the time the View is
    // built.
    data class View(val mode: String, val rows: List<Row>, val total: String, val inventory: Boolean, val sort: String = Trackers.mobSort.label)

    // Each id is also the name of the counter field read by count(), and the "_LS" ids are
    // lootshare counters.
    private val MOBS = listOf(
        Counted("MINOS_INQUISITOR", "Inquisitor", ChatFormatting.LIGHT_PURPLE),
        Counted("MINOS_INQUISITOR_LS", "Inquisitor LS", ChatFormatting.LIGHT_PURPLE),
        Counted("KING_MINOS", "King Minos", ChatFormatting.LIGHT_PURPLE),
        Counted("KING_MINOS_LS", "King Minos LS", ChatFormatting.LIGHT_PURPLE),
        Counted("MANTICORE", "Manticore", ChatFormatting.LIGHT_PURPLE),
        Counted("MANTICORE_LS", "Manticore LS", ChatFormatting.LIGHT_PURPLE),
        Counted("SPHINX", "Sphinx", ChatFormatting.LIGHT_PURPLE),
        Counted("SPHINX_LS", "Sphinx LS", ChatFormatting.LIGHT_PURPLE),
        Counted("MINOS_CHAMPION", "Champion", ChatFormatting.DARK_PURPLE),
        Counted("MINOTAUR", "Minotaur", ChatFormatting.GOLD),
        Counted("GAIA_CONSTRUCT", "Gaia Construct", ChatFormatting.DARK_GREEN),
        Counted("HARPY", "Harpy", ChatFormatting.BLUE),
        Counted("CRETAN_BULL", "Cretan Bull", ChatFormatting.BLUE),
        Counted("STRANDED_NYMPH", "Stranded Nymph", ChatFormatting.BLUE),
        Counted("SIAMESE_LYNXES", "Siamese Lynxes", ChatFormatting.DARK_GREEN),
        Counted("MINOS_HUNTER", "Minos Hunter", ChatFormatting.GREEN),
    )

    /** The rare mobs of the compact look by their short name. */
    private val RARE = listOf("MINOS_INQUISITOR" to "Inq", "KING_MINOS" to "King", "MANTICORE" to "Manti", "SPHINX" to "Sphinx")

    fun init() = initOverlays()

    // The key under which a row's hidden state is kept, shared by view(), compactLines and the
    // click handlers.
    private fun key(id: String) = "mob:$id"

    override fun view(): View {
        val mode = Trackers.mobTracker
        // An OFF mode has no tracker, so the View comes back empty with a total of "0".
        val mobs = trackerOf(mode)?.mobs ?: return View(modeLabel(mode), emptyList(), "0", false)
        // While the crafting screen is open, hidden rows are still listed so they can be clicked
        // back on.
        val inventory = isCraftingScreenOpen()
        val total = mobs.TOTAL_MOBS
        val counted = MOBS.mapNotNull { m ->
            val amount = count(mobs, m.id)
            val hidden = isHidden(key(m.id))
            // && binds before ||: a row is dropped when it is zero and unobtained lines are
            // hidden, or when it is hidden outside the inventory.
            if (amount == 0L && Trackers.hideUnobtainedItems || hidden && !inventory) return@mapNotNull null
            // Lootshare rows get no share, and a zero total gives none, which avoids dividing by
            // zero; 5 of 200 gives "2.5%".
            val share = if (total > 0 && !m.id.endsWith("_LS")) "%.1f%%".format(amount * 100.0 / total) else null
            // The raw amount rides along so that sorting uses the number, not the formatted text.
            Row(m.id, m.name, m.color, NumberUtil.formatNumber(amount), extra = share, hidden = hidden) to amount
        }
        // Rows are sorted by id and amount under the "mobs" list, then the amounts are dropped.
        val rows = sortLines(counted, Trackers.mobSort, "mobs", { it.first.id!! }) { it.second }.map { it.first }
        return View(modeLabel(mode), rows, NumberUtil.formatNumber(total), inventory)
    }

    override fun compactLines(): List<CompactLine>? {
        val mobs = trackerOf(Trackers.mobTracker)?.mobs
        if (mobs == null || !Trackers.isCompact(CompactTracker.MOBS)) return null
        // Each RARE id must exist in MOBS, or first throws; lsEntry adds the id's "_LS" counter,
        // so 3 plus 1 lootshared shows "3+1".
        return packed(RARE.mapNotNull { (id, short) -> lsEntry(mobs, MOBS.first { it.id == id }, short, key(id)) }, 4, "Mobs")
    }

    override fun generateLines(): List<OverlayTextLine> {
        val view = view()
        return listOf(OverlayTextLine("§e§lDiana Mobs §7(${view.mode})")) +
            view.rows.map { row -> legacyRow(row) { toggleHidden(key(row.id!!)) } } +
            OverlayTextLine("§7Total Mobs: §b${view.total}")
    }

    override fun NodeBuilder.content(view: View) = tracker("mobs") {
        head("Diana Mobs") { badge(view.mode, "mode", true); badge(view.sort, "sort", true) }
        // Rows can be dragged only under custom sort while the inventory is open.
        rows(view.rows, Trackers.mobSort == LineSort.CUSTOM && view.inventory)
        separator()
        row(Row(null, "Total Mobs", ChatFormatting.GRAY, view.total))
    }

    override fun elementClicked(id: String) {
        // Badge clicks are tried first, then row moves, and only an unhandled click toggles a
        // row's hidden state.
        if (badgeClicked(id, Trackers::mobTracker, Trackers::mobSort)) return
        if (moveClicked(id, "mobs", view().rows.mapNotNull { it.id }) { view().rows.mapNotNull { it.id } }) return
        rowId(id)?.let { toggleHidden(key(it)) }
    }
}
