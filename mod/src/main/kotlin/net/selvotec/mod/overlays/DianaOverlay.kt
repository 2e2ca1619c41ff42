package net.selvotec.mod.overlays

import java.util.function.BooleanSupplier
import kotlin.reflect.KMutableProperty0
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.screens.Screen
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.span
import net.selvotec.mod.config.nextOption
import net.selvotec.mod.settings.Settings
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.settings.categories.Trackers.TrackerMode
import net.selvotec.mod.settings.categories.Trackers.LineSort
import net.selvotec.mod.settings.categories.Trackers.TrackerLook
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.overlay.CHAT_SCREEN_FILTER
import net.selvotec.mod.utils.overlay.CRAFTING_PLAYER_INVENTORY_FILTER
import net.selvotec.mod.utils.overlay.DirtyFlushableOverlay
import net.selvotec.mod.utils.overlay.GuiLibOverlay
import net.selvotec.mod.utils.overlay.Overlay
import net.selvotec.mod.utils.overlay.OverlayManager
import net.selvotec.mod.utils.overlay.OverlayTextLine
import net.selvotec.mod.utils.overlay.isCraftingScreenOpen
import net.selvotec.mod.utils.overlay.mustHaveSpade
import net.selvotec.mod.utils.overlay.onlyInHub
import net.selvotec.mod.utils.render.RenderUtils2D

/**
 * Base for the Diana overlays. Owns both renderings of one tracker — a line-based [Overlay]
 * and a GuiLib [GuiLibOverlay] — both alive, each gated by the tracker look.
 * Subclasses provide [view] (their data) and the matching GuiLib [content].
 *
 * [flush] regenerates the lines of the line rendering, or swaps the GuiLib content only when
 * something actually changed.
 *
 * @param shown decides whether the tracker is shown at all; the chosen look picks which of the
 *   two renderings is active.
 */
abstract class DianaOverlay<V>(
    name: String,
    private val look: TrackerLook,
    shown: BooleanSupplier,
    x: Float = 10f, y: Float = 10f,
    allowedScreens: List<(Screen?) -> Boolean> = SCREENS,
    extraCondition: BooleanSupplier? = null,
    exampleLines: List<OverlayTextLine> = emptyList()
) : DirtyFlushableOverlay() {

    /**
     * Compact multi-entry line: several `Name value` pairs packed with `·` separators, supplied
     * via [DianaOverlay.compactLines].
     */
    data class CompactLine(
        val title: String?,
        val entries: List<DianaOverlay.Entry>,
    ) {
        /**
         * The title is yellow and bold, then reset and followed by a space before the entries.
         */
        fun text(): String = buildString {
            if (title != null) append(ChatFormatting.YELLOW)
                .append(ChatFormatting.BOLD).append(title).append(ChatFormatting.RESET).append(' ')
            append(entries.joinToString(ChatFormatting.DARK_GRAY.toString() + " · ") { entry ->
                val value = ChatFormatting.AQUA.toString() + entry.value
                // An entry with no name renders only its aqua value. A named entry uses its color,
                // or gray when the color is null.
                if (entry.name == null) value
                else (entry.color ?: ChatFormatting.GRAY).toString() + entry.name + " " + value
            })
        }
    }

    /** One "label value" pair in a [CompactLine]. */
    data class Entry(
        val name: String?,
        val color: ChatFormatting?,
        val value: String,
    )

    /** One line of a tracker view, rendered by [row]. */
    data class Row(
        val id: String?,
        val name: String,
        val color: ChatFormatting?,
        val value: String,
        val extra: String? = null,
        val price: String? = null,
        val hidden: Boolean = false,
        /** Extra CSS class for the value (e.g. `mc-green`). */
        val valueClass: String? = null,
    )

    override val overlay: Overlay = Overlay(name, x, y, allowedScreens = allowedScreens, exampleView = exampleLines)
        .setCondition { shown.asBoolean && Trackers.isLegacy(look) }

    private val modern: GuiLibOverlay = GuiLibOverlay(
        name, x, y, allowedScreens = allowedScreens,
        stylesheets = listOf("sbo:ui/tracker/tracker.css")
    )
        .setCondition { shown.asBoolean && !Trackers.isLegacy(look) }

    /** Modern-side dirty check; the line side regenerates its lines on every redraw. */
    private var shownView: V? = null
    /**
     * After a modern flush, at most one of shownView and shownCompact is non-null.
     */
    private var shownCompact: List<CompactLine>? = null

    /** Set by [onLookChanged]; consumed by the next [flush] to refetch the position. */
    private var lookChanged = false

    init {
        // When an extraCondition is given, it is applied in place of the hub and spade
        // restrictions.
        if (extraCondition == null) {
            overlay.onlyInHub().mustHaveSpade()
            modern.onlyInHub().mustHaveSpade()
        } else {
            overlay.setExtraCondition(extraCondition); modern.setExtraCondition(extraCondition)
        }
    }

    /** Initializes both elements and wires the GuiLib clicks and tooltips. */
    protected fun initOverlays() {
        overlay.init()
        modern.init()
        // Clicks and tooltips are wired only on the GuiLib rendering, so the line rendering has no
        // click handling.
        modern.onElementClick { elementClicked(it) }
        modern.tooltip { tooltip(it) }
    }

    /** Notes a look change; the next [flush] reloads both stored positions and redraws. */
    fun onLookChanged() {
        lookChanged = true
        updateLines()
    }

    /**
     * The two set conditions differ only in isLegacy, so at most the current look's rendering
     * passes that part.
     */
    override fun isShown(): Boolean =
        overlay.checkCondition() || modern.checkCondition()

    /** Compact lines to show instead of the full view; null shows the full view. */
    protected open fun compactLines(): List<CompactLine>? = null

    protected abstract fun view(): V

    /** Modern content nodes for [view]. */
    protected abstract fun NodeBuilder.content(view: V)

    /** Reacts to a clicked element, e.g. hiding a line. No-op by default. */
    protected open fun elementClicked(id: String) {}

    /** The tooltip for an element, shown on hover. Default: what the view and sort badges do. */
    protected open fun tooltip(id: String): String? = when (id) {
        "mode" -> "Click for the next view"
        "sort" -> "Click for the next sort"
        else -> null
    }

    /** A legacy line's hover shows the tooltip of [id] at the mouse; the line is drawn in the overlay's scaled pose. */
    protected fun OverlayTextLine.withTooltip(id: String): OverlayTextLine {
        val text = tooltip(id) ?: return this
        return onHover { context, font ->
            RenderUtils2D.drawHoveringString(context, text, OverlayManager.mouseX() / overlay.scale, OverlayManager.mouseY() / overlay.scale, font)
        }
    }

    /** A click on the view ([mode]) or sort badge: the setting moves to its next choice and is saved; false for other ids. */
    protected fun <E : Enum<E>> badgeClicked(id: String, mode: KMutableProperty0<TrackerMode>?, sort: KMutableProperty0<E>): Boolean {
        when (id) {
            "mode" -> mode?.set(mode.get().nextOption()) ?: return false
            "sort" -> sort.set(sort.get().nextOption())
            else -> return false
        }
        Settings.save()
        return true
    }

    /** Toggles [key] in the hidden lines (only while the crafting screen is open) and redraws. */
    protected fun toggleHidden(key: String) {
        // Clicks are ignored unless the crafting screen is open.
        if (!isCraftingScreenOpen()) return
        val hidden = DataManager.sboData.hideTrackerLines
        // remove returns false when the key is absent, so a single call either clears the key or
        // leads to adding it.
        if (!hidden.remove(key)) hidden.add(key)
        updateLines()
    }

    /**
     * The stored custom order under [orderName], restricted to the currently visible [keys]
     * (stale and duplicate entries dropped), with the remaining visible keys appended.
     */
    protected fun customOrder(orderName: String, keys: List<String>): List<String> {
        val stored = DataManager.sboData.trackerOrder[orderName] ?: emptyList()
        // distinct keeps the first occurrence, so a duplicated stored key takes its earliest
        // position.
        val current = stored.filter { it in keys }.distinct()
        // For example, stored [c, x, a, c] with keys [a, b, c] gives [c, a], then appends b to
        // give [c, a, b]. Keys that are not stored keep their order from keys.
        return current + keys.filter { it !in current }
    }

    /** Applies a [sort] mode to [lines]; [LineSort.CUSTOM] uses the stored order and [key]. */
    protected fun <T> sortLines(
        lines: List<T>, sort: LineSort, orderName: String,
        key: (T) -> String, amount: (T) -> Long,
    ): List<T> = when (sort) {
        LineSort.DEFAULT -> lines
        LineSort.HIGHEST -> lines.sortedByDescending(amount)
        LineSort.LOWEST -> lines.sortedBy(amount)
        LineSort.CUSTOM -> {
            val index = customOrder(orderName, lines.map(key))
            // Every key appears in index because customOrder appends unseen keys. sortedBy is
            // stable, so duplicate keys keep their original relative order.
            lines.sortedBy { index.indexOf(key(it)) }
        }
    }

    /**
     * Handles ▲/▼ clicks in custom-order mode: moves the clicked line among [keys] next to its
     * neighbour in screen order, persists the new order under [orderName], and reports whether
     * the id was a move click. [shown] is the currently rendered line order.
     */
    protected fun moveClicked(
        id: String, orderName: String, keys: List<String>, shown: () -> List<String>,
    ): Boolean {
        val up = id.startsWith("up:")
        if (!up && !id.startsWith("down:")) return false
        val key = id.substringAfter(':')
        val ordered = shown()
        val i = ordered.indexOf(key)
        // When the key is not found, i is -1 and "down" would read ordered[0], so the i < 0 check
        // below cannot be dropped.
        val neighbour = ordered.getOrNull(if (up) i - 1 else i + 1)
        // A move id with no target (an unknown key, "up" on the first row, "down" on the last)
        // still counts as handled, so it is not treated as another kind of click.
        if (i < 0 || neighbour == null) return true
        val moved = customOrder(orderName, keys).toMutableList()
        moved.remove(key)
        // Removing the key first means the neighbour's index is taken from the shortened list. For
        // example, with order [a, b, c], "down:a" removes a to give [b, c], then inserts at
        // indexOf(b) + 1 = 1, giving [b, a, c]. "up:" inserts at the neighbour's own index, so the
        // key lands before it.
        moved.add(moved.indexOf(neighbour) + if (up) 0 else 1, key)
        DataManager.sboData.trackerOrder[orderName] = moved
        updateLines()
        return true
    }

    /** Renders [rows], with ▲/▼ move arrows on each keyed row in [reorder] mode. */
    protected fun NodeBuilder.rows(
        rows: List<Row>, reorder: Boolean, key: (Row) -> String? = { it.id },
    ) {
        // Distinct keys decide which rows count as first and last. In reorder mode a keyed row
        // exists, so first() and last() have an element.
        val keys = rows.mapNotNull(key).distinct()
        rows.forEach { row ->
            val rowKey = key(row)
            if (reorder && rowKey != null) row(row) {
                moveArrow("▲", "up:$rowKey", rowKey != keys.first())
                moveArrow("▼", "down:$rowKey", rowKey != keys.last())
            } else row(row)
        }
    }

    private fun NodeBuilder.moveArrow(arrow: String, id: String, enabled: Boolean) {
        // A disabled arrow gets no id, so it cannot trigger a click.
        span(if (enabled) "tracker-move" else "tracker-move off", if (enabled) id else null) {
            +arrow
        }
    }

    override fun flush() {
        // The cached views are cleared so the modern side always redraws after a look change, even
        // when the data is equal.
        if (lookChanged) {
            lookChanged = false
            overlay.loadPosition()
            modern.loadPosition()
            shownView = null
            shownCompact = null
        }
        // The compact form is only used outside the crafting screen; there the full view stays,
        // so lines can be hidden and reordered.
        val compact = if (isCraftingScreenOpen()) null else compactLines()
        // The legacy rendering has no dirty check and sets its lines on every flush.
        if (Trackers.isLegacy(look)) {
            if (compact != null) overlay.setLines(compact.map { OverlayTextLine(it.text()) })
            else overlay.setLines(generateLines())
            return
        }
        if (compact != null) {
            // CompactLine and Entry are data classes, so this compares the lines by content.
            if (compact == shownCompact) return
            shownCompact = compact
            // Clearing the view cache makes a later switch back to the full view redraw even if
            // the view is unchanged.
            shownView = null
            modern.setContent { compactContent(compact) }
            return
        }
        val v = view()
        // This relies on V's equals. Without structural equality, every new view instance causes a
        // redraw.
        if (v == shownView) return
        shownView = v; shownCompact = null
        modern.setContent { content(v) }
    }

    // region GuiLib building blocks

    private fun NodeBuilder.compactContent(lines: List<CompactLine>) =
        tracker(look.name.lowercase(), compact = true) {
            lines.forEach { line ->
                div("tracker-cline") {
                    if (line.title != null) span("tracker-ctitle") { +line.title }
                    line.entries.forEachIndexed { i, entry ->
                        if (i > 0) span("tracker-dot") { +"·" }
                        if (entry.name != null)
                            span(entry.color?.let { "tracker-cname ${colorClass(it)}" }
                                ?: "tracker-cname") { +entry.name }
                        span("tracker-value") { +entry.value }
                    }
                }
            }
        }

    /** Packs flat entries into compact lines of up to [perLine] pairs each, [title] on the first (shown without entries too). */
    protected fun packed(entries: List<Entry>, perLine: Int = 3, title: String? = null): List<CompactLine> =
        entries.chunked(perLine).ifEmpty { listOf(emptyList()) }.mapIndexed { i, it -> CompactLine(title.takeIf { i == 0 }, it) }

    protected fun NodeBuilder.tracker(
        accent: String,
        compact: Boolean = false,
        children: NodeBuilder.() -> Unit,
    ) = div(
        "tracker $accent${if (compact) " compact" else ""}${Trackers.lookClasses(look)}",
        style = Trackers.boxStyle(look),
    ) {
        children()
        // The look notice is placed after the children, inside the tracker box.
        if (showLookNotice()) lookNotice("tracker")
    }

    protected fun NodeBuilder.head(title: String, badges: NodeBuilder.() -> Unit = {}) =
        div("tracker-head") {
            span("tracker-title") { +title }
            badges()
        }

    /** Small tag next to the tracker title; clickable badges act via [elementClicked]. */
    protected fun NodeBuilder.badge(
        text: String, id: String? = null, clickable: Boolean = false, extraClass: String? = null,
    ) = span(
        "tracker-badge${if (clickable) " clickable" else ""}${extraClass?.let { " $it" } ?: ""}",
        id = if (clickable) id else null,
    ) { +text }

    protected fun NodeBuilder.row(row: Row, controls: NodeBuilder.() -> Unit = {}) =
        div("tracker-row${if (row.hidden) " hidden" else ""}", id = row.id?.let { "line:$it" }) {
            span(row.color?.let { "tracker-name ${colorClass(it)}" } ?: "tracker-name") {
                +row.name
            }
            span(row.valueClass?.let { "tracker-value $it" } ?: "tracker-value") { +row.value }
            if (row.extra != null) span("tracker-extra") { +row.extra }
            if (row.price != null) span("tracker-price") { +row.price }
            controls()
        }

    protected fun NodeBuilder.separator() = div("tracker-sep")

    protected fun NodeBuilder.hint(text: String) =
        div("tracker-hint") { +text }

    // endregion

    companion object {
        /** Default screen filters: the chat screen and the crafting player inventory. */
        val SCREENS = listOf(CHAT_SCREEN_FILTER, CRAFTING_PLAYER_INVENTORY_FILTER)

        /**
         * For example, RED gives "mc-red".
         */
        fun colorClass(c: ChatFormatting) = "mc-" + c.name.lowercase()

        /** Whether the look choice is still unanswered and should be offered. */
        fun showLookNotice(): Boolean = !DataManager.sboData.trackerLookAnswered

        /** Strips the "line:" prefix from a row click id; null if the id has no such prefix. */
        fun rowId(id: String): String? = id.removePrefix("line:").takeIf { it.length != id.length }
    }
}
