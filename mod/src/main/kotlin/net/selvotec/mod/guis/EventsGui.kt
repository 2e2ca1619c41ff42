package net.selvotec.mod.guis

import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.segmented
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.overlays.DianaLoot
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaTracker
import net.selvotec.mod.utils.math.NumberUtil
import net.selvotec.mod.utils.time.TimeUtil

/**
 * The Events menu: the running Diana event and the saved trackers of earlier events in the chosen sort,
 * the total, a chosen event's details and the chart of the events by the chosen metric.
 * Profit is the loot tracker's: the loot at the chosen prices and the coins.
 */
object EventsGui {
    data class Entry(val year: Int, val profit: Long, val profitPerHour: Double?, val chimeras: Int, val current: Boolean)

    private val SORTS = linkedMapOf(
        "Newest" to YearDescendingComparator(), "Oldest" to YearAscendingComparator(), "Profit" to ProfitDescendingComparator(),
        "Profit/h" to ProfitPerHourDescendingComparator(), "Chimeras" to ChimerasDescendingComparator(),
    )

    /** The chart's metrics: a point's value and how it reads. */
    private val METRICS = linkedMapOf<String, Pair<(ChartPoint) -> Long, (ChartPoint) -> String>>(
        "Profit" to ({ p: ChartPoint -> p.profit } to { p: ChartPoint -> NumberUtil.formatNumber(p.profit) }),
        "Profit/h" to ({ p: ChartPoint -> p.profitPerHour ?: 0 } to { p: ChartPoint -> p.profitPerHour?.let { NumberUtil.formatNumber(it) } ?: "-" }),
        "Chimeras" to ({ p: ChartPoint -> p.chimeras.toLong() } to { p: ChartPoint -> "${p.chimeras}" }),
        "Chimera rate" to ({ p: ChartPoint -> ((p.chimeraRate ?: 0.0) * 10).toLong() } to { p: ChartPoint -> p.chimeraRate?.let { "%.1f%%".format(it) } ?: "-" }),
    )

    private fun entry(year: Int, tracker: DianaTracker, current: Boolean): Entry {
        val items = tracker.items
        val profit = DianaLoot.profit(items)
        val hours = items.TIME / 3_600_000.0
        return Entry(year, profit, if (hours > 0) profit / hours else null, items.CHIMERA + items.CHIMERA_LS, current)
    }

    /** The saved events as they were kept, then the running one: year, tracker, whether it runs. */
    private fun events(): List<Triple<Int, DianaTracker, Boolean>> {
        val current = DataManager.dianaTrackerMayorData
        return pastDianaEventsDataProperty.get().events.map { Triple(it.year, it, false) } + Triple(current.year, current, true)
    }

    /** A chart point of an event: its profit in parts (the loot, the coins) and its chimeras per inquisitor in percent. */
    private fun point(e: Entry, tracker: DianaTracker): ChartPoint {
        val items = tracker.items
        val coins = if (Trackers.excludeCoinsFromProfit) 0 else items.COINS + items.SCAVENGER_COINS + items.FISH_COINS
        val inqs = tracker.mobs.MINOS_INQUISITOR + tracker.mobs.MINOS_INQUISITOR_LS
        return ChartPoint(e.year, e.profit, e.profitPerHour?.toLong(), e.chimeras, e.current, listOf(e.profit - coins, coins),
            if (inqs > 0) e.chimeras * 100.0 / inqs else null)
    }

    private val App = component<Unit>("events") {
        var sort by useState("Newest")
        var metric by useState("Profit")
        // The chosen event by its place in events(): a year may hold several (a reset keeps the old tracker).
        var selected by useState<Int?>(null)
        val events = events()
        val entries = events.map { (year, tracker, current) -> entry(year, tracker, current) }
        val points = events.zip(entries) { (_, tracker, _), e -> point(e, tracker) }
        div("events") {
            div("events-title") { +"Diana Events" }
            div("events-sorts", id = "sort") { segmented(sort, { sort = it }) { SORTS.keys.forEach { option(it, it) } } }
            entries.withIndex().sortedWith(compareBy(SORTS.getValue(sort)) { it.value }).forEach { (i, e) ->
                row(e, "Year ${e.year}" + if (e.current) " (current)" else "", if (i == selected) "events-row selected" else "events-row") {
                    selected = if (selected == i) null else i
                }
            }
            row(entry(0, DataManager.dianaTrackerTotalData, false), "Total", "events-row events-total") {}
            selected?.let { i -> events.getOrNull(i)?.let { details(it.first, it.second) } }
            div("events-metrics", id = "metric") { segmented(metric, { metric = it }) { METRICS.keys.forEach { option(it, it) } } }
            chart(ChartProps(points, metric) { selected = if (it == selected) null else it })
            lines(LinesProps(points, { selected = it }, selected == null))
        }
    }

    private fun NodeBuilder.row(e: Entry, label: String, className: String, onClick: () -> Unit) =
        div(className, onClick = { onClick() }) {
            span("events-year") { +label }
            span("events-profit") { +"Profit ${NumberUtil.formatNumber(e.profit)}" }
            span("events-pph") { +"Per hour ${e.profitPerHour?.let { NumberUtil.formatNumber(it.toLong()) } ?: "-"}" }
            span("events-chimeras") { +"Chimeras ${e.chimeras}" }
        }

    /** The chosen event: what its tracker counted. */
    private fun NodeBuilder.details(year: Int, tracker: DianaTracker) = div("events-details") {
        val items = tracker.items
        val mobs = tracker.mobs
        div("events-details-title") { +"Year $year" }
        listOf(
            "Burrows" to NumberUtil.formatNumber(items.TOTAL_BURROWS), "Mobs" to NumberUtil.formatNumber(mobs.TOTAL_MOBS),
            "Inquisitors" to "${mobs.MINOS_INQUISITOR + mobs.MINOS_INQUISITOR_LS}", "Chimeras" to "${items.CHIMERA + items.CHIMERA_LS}",
            "Coins" to NumberUtil.formatNumber(items.COINS), "Playtime" to TimeUtil.formatTime(items.TIME),
        ).forEach { (name, value) -> div("events-detail") { span("events-detail-name") { +name }; span("events-detail-value") { +value } } }
    }

    /** A bar for each event by the chosen metric, as high as its share of the highest; a click chooses the event (its place). */
    private fun NodeBuilder.chart(props: ChartProps) = div("events-chart") {
        val (value, text) = METRICS.getValue(props.metric)
        val highest = props.points.maxOfOrNull(value)?.coerceAtLeast(1) ?: 1
        props.points.forEachIndexed { i, p ->
            div(if (p.current) "events-bar-col current" else "events-bar-col", onClick = { props.onSelect(i) }) {
                div("events-bar", style = "height: ${value(p) * 100 / highest}%")
                span("events-bar-value") { +"${props.metric} ${text(p)}" }
                span("events-bar-year") { +"${p.year}" }
            }
        }
    }

    /** The parts of the profit over the events, a line each; big while no event is chosen. */
    private fun NodeBuilder.lines(props: LinesProps) = div(if (props.big) "events-lines big" else "events-lines") {
        listOf(
            Series("loot", "Loot", "mc-light_purple", props.points.map { it.parts[0] }),
            Series("coins", "Coins", "mc-gold", props.points.map { it.parts[1] }),
        ).forEach { s ->
            div("events-series ${s.colorClass}", id = s.id) {
                span("events-series-label") { +s.label }
                s.values.forEachIndexed { i, v ->
                    span("events-series-value", onClick = { props.onSelect(i) }) { +NumberUtil.formatNumber(v) }
                }
            }
        }
    }

    fun open() {
        GuiLib.open(App, listOf("sbo:ui/config/config.css", "sbo:ui/events/events.css"), "Diana Events")
    }
}

private data class LinesProps(
    val points: List<ChartPoint>,
    val onSelect: (Int) -> Unit,
    val big: Boolean
)

private class Series(
    val id: String,
    val label: String,
    val colorClass: String,
    val values: List<Long>,
)
