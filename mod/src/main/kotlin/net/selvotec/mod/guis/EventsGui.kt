package net.selvotec.mod.guis

import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.overlays.DianaLoot
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaTracker
import net.selvotec.mod.utils.math.NumberUtil

/**
 * The Events menu: the running Diana event and the saved trackers of earlier events, newest first.
 * Profit is the loot tracker's: the loot at the chosen prices and the coins.
 */
object EventsGui {
    data class Entry(val year: Int, val profit: Long, val profitPerHour: Double?, val chimeras: Int, val current: Boolean)

    private fun entry(year: Int, tracker: DianaTracker, current: Boolean): Entry {
        val items = tracker.items
        val profit = DianaLoot.profit(items)
        val hours = items.TIME / 3_600_000.0
        return Entry(year, profit, if (hours > 0) profit / hours else null, items.CHIMERA + items.CHIMERA_LS, current)
    }

    fun entries(): List<Entry> {
        val current = DataManager.dianaTrackerMayorData
        return (listOf(entry(current.year, current, true)) +
            DataManager.pastDianaEventsData.events.map { entry(it.year, it, false) })
            .sortedWith(YearDescendingComparator())
    }

    fun open() {
        val entries = entries()
        GuiLib.open(component<Unit>("events") {
            div("events") {
                div("events-title") { +"Diana Events" }
                entries.forEach { e ->
                    div("events-row") {
                        span("events-year") { +("Year ${e.year}" + if (e.current) " (current)" else "") }
                        span("events-profit") { +"Profit ${NumberUtil.formatNumber(e.profit)}" }
                        span("events-pph") { +"Per hour ${e.profitPerHour?.let { NumberUtil.formatNumber(it.toLong()) } ?: "-"}" }
                        span("events-chimeras") { +"Chimeras ${e.chimeras}" }
                    }
                }
            }
        }, listOf("sbo:ui/config/config.css"), "Diana Events")
    }
}
