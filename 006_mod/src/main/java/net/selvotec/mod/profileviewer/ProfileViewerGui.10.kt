package net.selvotec.mod.profileviewer

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.b
import net.selvotec.guilib.core.dsl.classNames
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.item
import net.selvotec.guilib.core.dsl.p
import net.selvotec.guilib.core.dsl.segmented
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.event.MouseEvent
import net.selvotec.mod.partyfinder.ProblemText
import net.selvotec.mod.partyfinder.api.CategoryDef
import net.selvotec.mod.partyfinder.api.TrackingData
import net.selvotec.mod.partyfinder.gui.Piece
import net.selvotec.mod.partyfinder.gui.StatItems
import net.selvotec.mod.partyfinder.gui.StatView
import net.selvotec.mod.partyfinder.gui.pieces
import net.selvotec.mod.partyfinder.gui.statLabel

internal object ProfileViewerGui {

    // Slots on one storage page (5 rows of 9).
    private const val SLOTS = 45

    // ── Pager ──────────────────────────────────────────────────────────────────────────

    // The pager as one row: <, each shown page as a cell with gaps as "...", >, then the close.
    private fun NodeBuilder.pager(
        page: Int,
        labels: List<String>,
        slots: Int,
        onBack: (() -> Unit)?,
        onPage: (Int) -> Unit,
    ) {
        div("pv-pager") {
            pagerCell("<", "prev", enabled = page > 0) { onPage(page - 1) }

            shownPages(page, labels.size, slots).forEachIndexed { slotIndex, shown ->
                if (shown == null) {
                    // Gap keys use the position in the row, so several gaps stay distinct.
                    span("pv-pager-cell pv-pager-gap", key = "gap$slotIndex") { +"..." }
                } else {
                    pagerCell(labels[shown], shown, active = shown == page) { onPage(shown) }
                }
            }

            // Next is enabled only while page is below the last index. With one label the range is
            // empty, and with no labels lastIndex is -1, so the button stays disabled in both
            // cases.
            pagerCell(">", "next", enabled = page in 0 until labels.lastIndex) { onPage(page + 1) }

            if (onBack != null) {
                div(
                    "pv-pager-cell pv-pager-close",
                    key = "close",
                    title = "Back to the storage",
                    onClick = { onBack() },
                ) {
                    img("sbo:ui/partyfinder/close.svg", "pf-icon")
                }
            }
        }
    }

    // One pager cell: clickable when enabled, the active page highlighted. Disabled cells
    // never fire the handler.
    private fun NodeBuilder.pagerCell(text: String, key: Any, enabled: Boolean = true, active: Boolean = false, onClick: () -> Unit) {
        val classes = classNames("pv-pager-cell", "pv-pager-active" to active)
        div(
            classes,
            key = key,
            onClick = if (enabled) ({ _: MouseEvent -> onClick() }) else null,
        ) {
            +text
        }
    }

    // One page of the 5 x 9 grid as slots; the worn slot gets the "equipped" class.
    private fun NodeBuilder.grid(
        shown: List<DisplayItem>,
        page: Int,
        worn: Int? = null,
    ) {
        // Page 2 starts at index 90 and covers 90 until 135. Indexes past the end of the list give
        // null, so every page still draws 45 cells.
        val first = page * SLOTS
        div("pv-grid") {
            for (index in first until first + SLOTS) {
                // Worn is compared with the absolute item index, not the position on the page.
                // Worn 50 marks the sixth cell of page 1 and nothing on page 0.
                val equipped = if (worn == null || index != worn) null else "equipped"
                slot(shown.getOrNull(index), index, equipped)
            }
        }
    }

    // ── Storage ─────────────────────────────────────────────────────────────────────────

    private fun NodeBuilder.storage(
        profile: ViewedProfile,
        open: String?,
        onOpen: (String) -> Unit,
    ) {
        val items = profile.playerItems
        if (open != null) {
            div("pv-storage-label") { +openedName(open) }
        }

        // Ender chest: 9 page previews, the pages past the unlocked ones locked.
        div("pv-storage-label") { +"Ender Chest" }
        val pages = items.enderChestPages
        div("pv-storage-grid") {
            for (page in 0 until 9) {
                // With 3 unlocked pages, pages 3 to 8 are drawn locked.
                if (page >= pages) {
                    slot(null, "ec$page", "locked")
                } else {
                    storagePreview("ec:$page", items.enderChest, page) {
                        div("pv-slot pv-openable", onClick = { onOpen("ec:$page") }) {
                            val stack = StatItems.stack("items:enderChestPage")
                            if (stack != null) item(stack, "pv-item")
                        }
                    }
                }
            }
        }

        // Backpacks: the 18 slots, the unlocked ones openable.
        div("pv-storage-label") { +"Backpacks" }
        div("pv-storage-grid") {
            for (backpackSlot in 0 until 18) {
                // The first backpack with this slot number wins. Slots with no backpack show as
                // locked, and backpacks numbered outside 0 to 17 are never drawn.
                val backpack = items.backpacks.firstOrNull { it.slot == backpackSlot }
                if (backpack == null) {
                    slot(null, "bp$backpackSlot", "locked")
                } else {
                    // Only the first page, the first 45 items, is previewed.
                    storagePreview("bp:$backpackSlot", backpack.items, 0) {
                        div("pv-slot pv-openable", onClick = { onOpen("bp:$backpackSlot") }) {
                            backpack.icon?.built?.let { item(it.stack(), "pv-item") }
                        }
                    }
                }
            }
        }
    }

    // A storage icon with a preview of its name and the given page of its items.
    private fun NodeBuilder.storagePreview(
        open: String,
        list: List<DisplayItem>,
        page: Int,
        content: NodeBuilder.() -> Unit,
    ) {
        val preview: (NodeBuilder) -> Unit = { builder ->
            builder.div("pv-storage-label") { +openedName(open) }
            builder.grid(list, page)
        }
        div("pv-storage", key = open) {
            content()
            div("pv-storage-preview") { preview(this) }
        }
    }

    private fun NodeBuilder.slot(
        shown: DisplayItem?,
        key: Any,
        className: String? = null,
        onClick: (() -> Unit)? = null,
    ) {
        val classes = if (className == null) "pv-slot" else "pv-slot $className"
        div(
            classes,
            key = key,
            onClick = if (onClick != null) ({ _: MouseEvent -> onClick() }) else null,
        ) {
            shown?.built?.let { item(it.stack(), "pv-item", tooltip = true) }
        }
    }

    // ── Stats ──────────────────────────────────────────────────────────────────────────

    private fun NodeBuilder.statsList(profile: ViewedProfile, category: CategoryDef) {
        val bySub = profile.stats

        // The first value of the stat in any sub category.
        fun anyValue(id: String): JsonElement? = bySub.values.firstNotNullOfOrNull { it[id] }

        val all = bySub.values.flatMap { it.keys }.toList()
        // Distinct ids that have a value and are shown.
        val shownIds = { ids: List<String> ->
            ids.asSequence().distinct().filter { it in all && isShown(it, all) }.toList()
        }
        val categoryIds = shownIds(SbStats.categoryStatIds(all, category.id))
        val moved = ViewerLayout.MOVED_TO[category.id].orEmpty()
        val varying = ViewerLayout.PER_VALUE[category.id].orEmpty().map { it.statId }

        div("pf-stats pv-stats") {
            // The category's own stats first, then the entries moved in from other categories.
            categoryIds.filter { it !in varying && it !in moved }.plus(moved).forEach { id ->
                statRow(profile, id, anyValue(id))
            }
            ViewerLayout.PER_VALUE[category.id].orEmpty().forEach { per ->
                perValue(profile, category, per)
            }
        }

        div("pv-subcategories") {
            for (sub in category.subcategories) {
                val ids = shownIds(sub.statIds)
                // A subcategory with no shown ids gets no divider at all.
                if (ids.isEmpty()) continue
                div("pv-divider", key = sub.id) {
                    span("pv-divider-label") { +sub.label }
                    div("pv-divider-line")
                }
                div("pf-stats pv-stats", key = "stats:${sub.id}") {
                    // Values come from this subcategory's own map, not from anyValue.
                    ids.forEach { id -> statRow(profile, id, bySub[sub.id]?.get(id)) }
                }
            }
        }
    }

    // One row per value for a survey category: the label on its own row, then one line of
    // each value's quantity.
    private fun NodeBuilder.perValue(profile: ViewedProfile, category: CategoryDef, per: PerValue) {
        val changes = profile.perValueStats[per.categoryId].orEmpty()
        val base = profile.stats[category.id]?.get(per.statId)
        div("pf-panel-row", key = per.statId) {
            statLabel(per.statId, tooltip = true)
        }
        div("pv-per-value", key = "${per.statId}:values") {
            for (value in category.options) {
                div("pf-panel-row", key = value.id) {
                    span("pf-muted") { +value.label }
                    span("pf-panel-value") {
                        // A value recorded for this option wins. Otherwise the category's base
                        // value is shown.
                        pieces(StatView.valuePieces(per.statId, changes[value.id]?.get(per.statId) ?: base))
                    }
                }
            }
        }
    }

    // One stat row: label on the left, the formatted value on the right. A value made of
    // several entries gets the label on its own row and one row per entry.
    private fun NodeBuilder.statRow(profile: ViewedProfile, id: String, value: JsonElement?) {
        // An object value is split into one row per key. The entry keys only need to be unique
        // within this entries div.
        if (value is JsonObject) {
            div("pf-panel-row", key = id) {
                statLabel(id, tooltip = true)
            }
            div("pv-stat-entries", key = "$id:entries") {
                for ((key, entry) in value) {
                    div("pf-panel-row", key = key) {
                        span("pf-muted") { +ProblemText.title(key) }
                        span("pf-panel-value") { pieces(StatView.valuePieces(id, entry)) }
                    }
                }
            }
            return
        }
        div("pf-panel-row", key = id) {
            statLabel(id, tooltip = true)
            span(
                classNames(
                    "pf-panel-value",
                    "estimated" to StatView.estimated(id),
                    "missing" to (value == null || value == JsonNull),
                )
            ) {
                // "API off" replaces the value only when the value is null or JsonNull and the API
                // hides this stat. Any other missing value still goes through valuePieces.
                val hidden = (value == null || value == JsonNull) && profile.hiddenByApi(id)
                val parts =
                    if (hidden) listOf(Piece("API off"))
                    else StatView.valuePieces(id, value)
                pieces(parts)
            }
        }
    }

    // ── Upgrades ───────────────────────────────────────────────────────────────────────

    // The Diana Tracking header with the missing / all filter, then the sources, biggest
    // missing gains first.
    private fun NodeBuilder.upgrades(tracking: TrackingData, showAll: Boolean, onShow: (String) -> Unit) {
        div("pv-upgrade-head") {
            div("pv-upgrade-title") {
                b { +("Tracking " + number(tracking.tracking) + " of " + number(tracking.max)) }
                // The selected string is derived from showAll. onShow receives "missing" or "all".
                segmented(if (showAll) "all" else "missing", onShow, cls = "pv-upgrade-filter") {
                    option("missing", "Missing")
                    option("all", "All")
                }
            }
            bar(tracking.tracking, tracking.max, "pv-bar big")
        }
        p("pf-muted") {
            +(if (showAll) "Everything that gives Diana Tracking, the biggest missing gains first."
            else "What is still missing for more Diana Tracking, the biggest gains first.")
        }
        // Sources are sorted by missing gain before filtering, and filtering keeps that order. The
        // sort is stable, so equal gains keep their source order. A value above max gives a
        // negative gain and sorts last. In missing mode only sources still below their max remain.
        val sources = tracking.sources
            .sortedByDescending { it.max - it.value }
            .asSequence()
            .filter { showAll || it.value < it.max }
            .toList()
        div("pf-stats pv-stats") {
            for (source in sources) {
                div("pf-panel-row", key = source.id) {
                    span("pf-muted") { +source.label }
                    span("pf-panel-value") { +(number(source.value) + " / " + number(source.max)) }
                }
            }
        }
    }
}
