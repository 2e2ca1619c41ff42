/*
 * Shows how many mobs were dug since each rare mob, and how many rare mobs since each rare drop.
 * The counters are read by field name from the stats data, and a lootshare counter is added after
 * a slash. view() sorts the rows, and they are drawn as text lines, as a node tree, or as a
 * compact packing that reuses view(). Rows can be reordered but not hidden, because the legacy
 * click does nothing and no hide toggle is handled.
 */
package net.selvotec.mod.overlays

import net.minecraft.ChatFormatting
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.settings.categories.Trackers.CompactTracker
import net.selvotec.mod.settings.categories.Trackers.LineSort
import net.selvotec.mod.settings.categories.Trackers.TrackerLook
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.overlay.OverlayTextLine

/** The Diana stats: mobs since each rare mob, rare mobs since their rare drop (LS counts after a /). */
object DianaStats : DianaOverlay<DianaStats.View>(
    "DianaStatsOverlay", TrackerLook.STATS, { Trackers.statsTracker }, 10f, 320f,
    exampleLines = listOf(OverlayTextLine("§e§lDiana Stats"), OverlayTextLine("§dMobs since Inq§7: §b42")),
) {
    // There is no mode here, only rows and the sort label read when the View is built.
    data class View(val rows: List<Row>, val sort: String = Trackers.statsSort.label)

    /** name, color, the counter, its lootshare counter */
    private val STATS: List<Pair<Counted, String?>> = listOf(
        Counted("mobsSinceInq", "Mobs since Inq", ChatFormatting.LIGHT_PURPLE) to null,
        Counted("mobsSinceKing", "Mobs since King", ChatFormatting.LIGHT_PURPLE) to null,
        Counted("mobsSinceManti", "Mobs since Manti", ChatFormatting.LIGHT_PURPLE) to null,
        Counted("mobsSinceSphinx", "Mobs since Sphinx", ChatFormatting.LIGHT_PURPLE) to null,
        Counted("inqsSinceChim", "Inqs since Chimera", ChatFormatting.LIGHT_PURPLE) to "inqsSinceLsChim",
        Counted("kingSinceWool", "Kings since Wool", ChatFormatting.LIGHT_PURPLE) to "kingSinceLsWool",
        Counted("mantiSinceCore", "Mantis since Core", ChatFormatting.LIGHT_PURPLE) to "mantiSinceLsCore",
        Counted("mantiSinceStinger", "Mantis since Stinger", ChatFormatting.LIGHT_PURPLE) to "mantiSinceLsStinger",
        Counted("sphinxSinceFood", "Sphinx since Food", ChatFormatting.LIGHT_PURPLE) to "sphinxSinceLsFood",
        Counted("sphinxSinceLooting", "Sphinx since Looting", ChatFormatting.LIGHT_PURPLE) to "sphinxSinceLsLooting",
        Counted("minotaursSinceStick", "Minos since Stick", ChatFormatting.GOLD) to null,
        Counted("champsSinceRelic", "Champs since Relic", ChatFormatting.DARK_PURPLE) to null,
    )

    fun init() = initOverlays()

    override fun view(): View {
        val stats = DataManager.dianaStatsData
        val counted = STATS.map { (c, ls) ->
            val amount = count(stats, c.id)
            // With a lootshare counter and hideLsStats off, inqsSinceChim 7 and inqsSinceLsChim 2
            // show "7/2"; otherwise only "7".
            val value = if (ls == null || Trackers.hideLsStats) "$amount" else "$amount/${count(stats, ls)}"
            // Sorting uses the first counter only; the lootshare count does not affect the order.
            Row(c.id, c.name, c.color, value) to amount
        }
        return View(sortLines(counted, Trackers.statsSort, "stats", { it.first.id!! }) { it.second }.map { it.first })
    }

    /** The stats by the short name after "since" (Mobs since Inq is Inq), several a line. */
    override fun compactLines(): List<CompactLine>? = if (!Trackers.isCompact(CompactTracker.STATS)) null
        else packed(view().rows.map { Entry(it.name.substringAfter(" since "), it.color, it.value) }, title = "Stats")

    override fun generateLines(): List<OverlayTextLine> =
        listOf(OverlayTextLine("§e§lDiana Stats")) + view().rows.map { legacyRow(it) {} }

    override fun NodeBuilder.content(view: View) = tracker("stats") {
        head("Diana Stats") { badge(view.sort, "sort", true) }
        // Here moving needs only custom sort, with no inventory check, unlike the mob tracker.
        rows(view.rows, Trackers.statsSort == LineSort.CUSTOM)
    }

    override fun elementClicked(id: String) {
        // Null is passed for the mode because stats have none; the result of moveClicked is
        // ignored since nothing else follows.
        if (badgeClicked(id, null, Trackers::statsSort)) return
        moveClicked(id, "stats", view().rows.mapNotNull { it.id }) { view().rows.mapNotNull { it.id } }
    }
}
