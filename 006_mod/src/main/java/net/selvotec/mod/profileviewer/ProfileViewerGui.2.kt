package net.selvotec.mod.profileviewer

import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.classNames
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.p
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.tooltip
import net.selvotec.guilib.core.event.MouseEvent
import net.selvotec.mod.partyfinder.api.CategoriesData
import net.selvotec.mod.partyfinder.api.GeneralStats
import net.selvotec.mod.partyfinder.api.Networth
import net.selvotec.mod.partyfinder.gui.Piece

object ProfileViewerGui {
    /** Display labels for networth part keys; keys missing here are shown with their words split on `_`. */
    private val NETWORTH_PARTS: Map<String, String> = emptyMap()

    /** How many of the item views have been built so far. */
    private class ItemsLoad(val built: Int, val total: Int) {
        val done: Boolean
            get() = built >= total

        val percent: Int
            get() = if (total == 0) 100 else built * 100 / total
    }

    private fun NodeBuilder.profileOverview(profile: ViewedProfile, data: CategoriesData?) {
        val general = profile.general
        div("pv-tiles") {
            tile("♥", "Health", listOf(Piece("${general?.health?.current ?: "?"} / ${general?.health?.max ?: "?"}")))
            tile("❈", "Defense", listOf(Piece(general?.defense?.toString() ?: "?")))
            tile("⚔", "Power", listOf(Piece("??", "obf")))
            tile("⚒", "Gold", listOf(Piece("${general?.purse?.let { PriceFormat.withSuffix(it) } ?: "?"} coins")))
            // The Bank tile is left out entirely when neither balance is known.
            bank(general)?.let { tile("⛃", "Bank", listOf(Piece("${PriceFormat.withSuffix(it)} coins"))) }
            val networth = profile.networth
            if (networth != null) {
                tile("✦", "Networth", listOf(Piece("${PriceFormat.withSuffix(networth.networth)} coins")),
                    info = networth(networth).text, infoIcon = true)
            }
            tile("✎", "Skill", listOf(Piece(leveling(general).toString())))
            // Unknown deaths read as 0, while the other unknown stats show "?".
            tile("⏱", "Deaths", listOf(Piece(general?.deaths?.toString() ?: "0", "aqua")))
        }
        div("pv-section") { sectionIcon(icon("#", "pv-section-icon"), "SkyBlock Skills") }
        div("pv-levels") {
            SkyBlock.skills.forEach { skill ->
                val level = general?.skills?.get(skill)
                val progress = general?.skillProgress?.get(skill)
                skillRow(SkyBlock.label(skill), level, progress, SkyBlock.maxSkill(skill))
            }
        }
        // The slayer section needs both a "slayer" category and at least one boss with XP on the
        // profile.
        if (data == null) return
        val slayer = data.categories?.firstOrNull { it.id == "slayer" } ?: return
        val bosses = general?.slayers ?: emptyMap()
        if (bosses.isEmpty()) return
        div("pv-section") { sectionIcon(icon("#", "pv-section-icon"), "Slayers") }
        div("pv-levels") {
            val maxXp = slayer.maxLevelXp
            val maxLevel = slayer.maxLevel
            // Highest slayer XP first; ids without a known name are shown with underscores turned
            // into spaces.
            bosses.entries.sortedByDescending { it.value }.forEach { (id, xp) ->
                slayerRow(SKYBLOCK_NAMES[id] ?: id.replace("_", " "), xp, maxXp, maxLevel)
            }
        }
    }

    private fun NodeBuilder.networthInfo(networth: Networth?) {
        div("pf-tip-title") { text("Networth") }
        if (networth == null) {
            div("pf-tip-text") { text("No networth data.") }
            return
        }
        // Parts are listed largest first. A key such as "pet_items" becomes "Pet Items" when it
        // has no entry in [NETWORTH_PARTS].
        networth.parts.entries.sortedByDescending { it.value }.forEach { (key, value) ->
            val label = NETWORTH_PARTS[key]
                ?: key.split('_').joinToString(" ") { part -> part.replaceFirstChar { it.uppercase() } }
            div("pv-networth-part") {
                span("pv-networth-label") { text(label) }
                recolorable(PriceFormat.withSuffix(value), "yellow")
                text(" coins", "gold")
            }
        }
        div("pv-networth-part pv-networth-sum") {
            span("pv-networth-label") { text("Total") }
            recolorable(PriceFormat.withSuffix(networth.networth), "yellow")
            text(" coins", "gold")
        }
        div("pf-tip-accuracy") { text("Values are estimates.", "gray") }
    }

    /** Sum of the bank and personal bank balances, or null when neither is known. */
    private fun bank(general: GeneralStats?): Double? =
        listOfNotNull(general?.bank, general?.personalBank).takeIf { it.isNotEmpty() }?.sum()

    private fun NodeBuilder.tile(
        icon: String,
        label: String,
        value: List<Piece>,
        info: String? = null,
        infoIcon: Boolean = false,
    ) {
        div("pv-tile") {
            if (info != null) tooltip(info) { infoGlyph(icon, "pv-tile-icon", infoIcon) }
            else div("pv-tile-icon") { text(icon) }
            div("pv-tile-body") {
                span("pv-tile-label") { text(label) }
                value.forEach { piece ->
                    span(classNames(piece.classes, "obf" to piece.obf)) { recolorable(piece.text) }
                }
            }
        }
    }

    /** The item view picker and the chosen view; shows the loading bar while [load] is not done. */
    private fun NodeBuilder.itemsBox(
        items: PlayerItems,
        shown: String?,
        setPage: Int,
        open: String?,
        load: ItemsLoad?,
        onShow: (String?) -> Unit,
        onOpen: (String?) -> Unit,
        onPage: (Int) -> Unit,
    ) {
        div("pv-items-box") {
            div("pv-items-eye") { text("Showing $shown") }
            div("pv-items-tiles") {
                if (load != null && !load.done) {
                    itemsLoading(load)
                    // Returns from the tiles box only, so the eye label stays visible while the
                    // chosen view is not drawn.
                    return@div
                }
                if (shown == "inventory") inventory(items)
                else if (shown == "sets") {
                    pager(items.setPages, setPage, onPage)
                    // setPages must not be empty: coerceIn throws when the range is 0..-1.
                    // Clamping keeps a page index that is too large inside the list.
                    val page = setPage.coerceIn(0, items.setPages.indices.last)
                    this.setPage(page, items.wornSetSlot) { set -> SetSlots.displays(page, set, items.wornSetSlot) }
                }
                else if (shown == "loadouts") {
                    pager(items.loadoutPages, setPage, onPage)
                    // The same page index drives both sets and loadouts, so it is clamped against
                    // this list's own pages.
                    loadouts(items, setPage.coerceIn(0, items.loadoutPages.indices.last))
                }
                else storage(items, open, onOpen)
            }
        }
    }

    /** Loading text over a 64 wide progress bar sized to how much has loaded. */
    private fun NodeBuilder.itemsLoading(load: ItemsLoad) {
        // Only reached while built < total, so total is above zero here. Example: 3 of 12 built
        // gives a 16 px fill.
        val filled = load.built.toFloat() * 64 / load.total
        div("pv-items-loading") {
            span("pv-items-loading-text") {
                text("Storages lazy load to not ")
                span("pv-items-loading-blink") { text("break ") }
                text("mojang's servers, please be patient.")
            }
            div("pv-items-loading-bar") { div("pv-items-loading-fill") { style { width(filled.px) } } }
        }
    }

    /** Loading text with the loaded share and three animated dots. */
    private fun NodeBuilder.simpleItemsLoading(load: ItemsLoad) {
        div("pv-items-loading") {
            span("pv-items-loading-text") {
                text("Fetching item data (${load.percent}%), please be patient.")
                span("pv-items-loading-dots") {
                    span("pv-items-loading-dot") { text(".") }
                    span("pv-items-loading-dot") { text(".") }
                    span("pv-items-loading-dot") { text(".") }
                }
            }
        }
    }

    /** Armor in reverse order, then two inventory rows. */
    private fun NodeBuilder.inventory(items: PlayerItems) {
        div("pv-slots") {
            // Armor is drawn last-first but keeps its list index as the slot key.
            for (index in items.armor.indices.reversed()) slot(items.armor[index], index)
        }
        div("pv-slots pv-hotbar") {
            val rows = items.inventory
            for (row in 0..1) for (column in 0..8) {
                // Reads entries 9..26 as two rows of nine and skips entries 0..8. Missing entries
                // show as empty slots.
                val index = row * 9 + 9 + column
                slot(rows.getOrNull(index), index)
            }
        }
    }

    /** Nine sets per page; [setOf] gives the pieces of a set and [worn] marks the one in use. */
    private fun NodeBuilder.setPage(page: Int, worn: Int?, setOf: (Int) -> List<DisplayItem>) {
        // Page 2 covers sets 18..26.
        val first = page * 9
        div("pv-slots") {
            for (set in first until first + 9) {
                // Keys set * 4 + index stay distinct only while a set has at most four pieces.
                setOf(set).forEachIndexed { index, item ->
                    slot(item, set * 4 + index, if (set == worn) "worn" else null)
                }
            }
        }
    }

    private fun NodeBuilder.loadouts(items: PlayerItems, page: Int) {
        if (items.loadouts.isEmpty()) {
            p("pf-hint") { text("No dungeon loadouts.") }
            return
        }
        // Page 1 shows loadouts 5..9.
        val first = page * 5
        div("pv-loadouts") {
            items.loadouts.drop(first).take(5).forEach { loadout -> div("pv-loadout") {
                div("pv-loadout-head") {
                    span("pv-tip-line-name") { text(loadout.name) }
                    span("pv-loadout-class") { text(SkyBlock.className(loadout.className), "gray") }
                    span("pv-loadout-level") { text(" ${loadout.level}", "yellow") }
                }
                div("pv-slots") {
                    loadout.inventory.forEach { (key, item) -> slot(item, key) }
                }
            } }
        }
    }

    /** Page buttons; a close cell takes one of the six cells when [onClose] is given. */
    private fun NodeBuilder.pager(labels: List<String>, page: Int, onPage: (Int) -> Unit, onClose: (() -> Unit)? = null) {
        // Keeps the pager at six cells in total whether or not the close cell is shown.
        val size = 6 - (if (onClose != null) 1 else 0)
        div("pv-pager") {
            val pages = shownPages(page, labels.size, size)
            pages.forEach { target ->
                if (target == null) pagerCell("...", page, enabled = false) {}
                else pagerCell(labels[target], if (target == page) page else target, active = target == page) { onPage(target) }
            }
            if (onClose != null) pagerCell("Show all", "close") { onClose() }
        }
    }

    private fun NodeBuilder.pagerCell(
        text: String,
        key: Any,
        enabled: Boolean = true,
        active: Boolean = false,
        onClick: () -> Unit,
    ) {
        // Gap cells and the current page get no click handler, so clicking them does nothing.
        div(classNames("pv-pager-cell", "active" to active, "disabled" to !enabled), key = key,
            onClick = if (enabled && !active) { { _: MouseEvent -> onClick() } } else null) {
            recolorable(text)
        }
    }

    /** Page indices to show in [slots] cells, with null marking a `...` gap. */
    private fun shownPages(page: Int, pages: Int, slots: Int): List<Int?> {
        // With no more pages than cells, every page gets a cell and no gap is needed.
        if (pages <= slots) return (0 until pages).toList()
        // Near either end, slots - 2 pages sit beside the far end and a gap. With 6 slots and 10
        // pages, page 2 gives 0,1,2,3,…,9.
        val size = slots - 2
        if (page < size) return (0 until size).toList() + null + (pages - 1)
        // With 6 slots and 10 pages, page 7 gives 0,…,6,7,8,9.
        if (page >= pages - size) return listOf(0, null) + ((pages - size) until pages)
        val middle = slots - 4 // 0, ..., page, ..., last
        // In the middle, the window starts at or just before [page]: 6 slots, page 4 gives
        // 0,…,4,5,…,9; 5 slots give 0,…,4,…,9.
        val start = page - (middle - 1) / 2
        return listOf(0, null) + (start until start + middle) + null + (pages - 1)
    }

    private fun NodeBuilder.grid(list: List<DisplayItem?>, page: Int, worn: Int? = null) {
        // Page 1 covers entries 45..89; slots past the list end are drawn empty.
        val first = page * 45
        div("pv-slots") {
            for (index in first until first + 45) {
                slot(list.getOrNull(index), index, if (index == worn) "worn" else null)
            }
        }
    }

    /** Without [open], lists the ender chest pages and backpacks; otherwise shows the opened one under its name. */
    private fun NodeBuilder.storage(items: PlayerItems, open: String?, onOpen: (String?) -> Unit) {
        // [open] has the form "kind:number", e.g. "ec:3". A value without a colon or with a
        // non-numeric tail throws here.
        val (kind, page) = open?.split(":")?.let { it[0] to it[1].toInt() } ?: ("" to 0)
        if (open != null) div("pv-storage-label") { text(openedName(open)) }
        when (kind) {
            "ec" -> grid(items.enderChest, page)
            "bp" -> grid(items.backpacks.firstOrNull { it.slot == page }?.items ?: emptyList(), 0)
            else -> {
                val chests = enderChestPages(items)
                div("pv-storage-label") { text("Ender Chest") }
                div("pv-slots") {
                    for (index in 0 until 45) {
                        // Only cells that fall within the stored ender chest pages can be opened.
                        val key = if (index < chests) "ec:$index" else null
                        slot(items.enderChest.getOrNull(index), index, onClick = if (key != null) { { onOpen(key) } } else null)
                    }
                }
                div("pv-storage-label") { text("Backpacks") }
                div("pv-slots") {
                    for (index in 0 until 45) {
                        val backpack = items.backpacks.getOrNull(index)
                        // Keys use the backpack's slot so they match the lookup in the "bp" branch
                        // above.
                        val key = backpack?.let { "bp:${it.slot}" }
                        // Falls back to the icon at this index when there is no backpack or it has
                        // no first item.
                        slot(backpack?.firstItem ?: items.backpackIcons.getOrNull(index), index, onClick = if (key != null) { { onOpen(key) } } else null)
                    }
                }
            }
        }
    }

    private fun NodeBuilder.storagePreview(open: String, list: List<DisplayItem?>, page: Int, anchor: NodeBuilder.() -> Unit) {
        val content: NodeBuilder.() -> Unit = {
            div("pv-storage-label") { text(openedName(open)) }
            grid(list, page)
        }
        tooltip(content, null, 100, "pf-tip pv-preview", open, anchor)
    }

    /**
     * Rounds up to whole pages of 45: 90 items give 2 pages, 91 give 3, none give 0.
     */
    private fun enderChestPages(items: PlayerItems): Int = (items.enderChest.size + 45 - 1) / 45

    /** The storage keys that belong to the same kind as [open]. */
    private fun storageGroup(items: PlayerItems, open: String): List<String> =
        if (open.startsWith("ec:")) (0 until enderChestPages(items)).map { "ec:$it" }
        else items.backpacks.map { "bp:${it.slot}" }

    private fun openedName(open: String): String {
        // Stored numbers are zero-based and shown one-based: "bp:0" reads "Backpack 1".
        val index = open.substringAfter(":").toInt() + 1
        return if (open.startsWith("ec:")) "Ender Chest $index" else "Backpack $index"
    }

    private fun NodeBuilder.slot(shown: DisplayItem?, key: Any, extra: String? = null, onClick: (() -> Unit)? = null) {
        div(classNames("pv-slot", extra), key = key,
            onClick = if (onClick == null) null else { { _: MouseEvent -> onClick() } }) {
            shown?.let { item(it) }
        }
    }
}
