package net.selvotec.mod.profileviewer

import java.util.Locale
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.p
import net.selvotec.guilib.core.dsl.span
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.settings.categories.Themes

object ProfileViewerGui {

    /**
     * Each entry is the progress value at which that cell starts to fill, and it is full one unit
     * later. Cells are listed in display order, so they need not fill left to right.
     */
    private val LOADING_ORDER = listOf(
        2, 3, 4,
        8, 9, 10,
        14, 15, 16,
        20, 21, 22,
        28, 29, 30,
        34, 35, 36
    )

    private class ItemsLoad(val built: Int, val total: Int) {
        val done: Boolean get() = built >= total
        // An empty load counts as complete, which also avoids dividing by zero. Integer division
        // truncates, so 7 of 9 gives 77.
        val percent: Int get() = if (total == 0) 100 else built * 100 / total
    }

    // ===== item panel =====

    private fun itemsBoxBody(
        items: PlayerItems?,
        shown: String,
        page: Int,
        items_load: ItemsLoad?,
        storage_open: String?,
        onPage: (Int) -> Unit,
        onShow: (String) -> Unit,
        onOpen: (String?) -> Unit,
        parent: NodeBuilder
    ) {
        if (items == null) { message(parent, "No items."); return }

        val (total, perPage) = when (shown) {
            "accessories" -> items.accessories.size to 45
            "pets" -> items.pets.size to 45
            "wardrobe" -> maxOf(items.wardrobe.size, items.wardrobeSlot ?: 0) to 9
            "equipment" -> maxOf(items.equipmentSets.size, items.equipmentSlot ?: 0) to 9
            "loadouts" -> items.loadouts.size to 5
            else -> 0 to 1
        }
        // This is ceiling division: 46 accessories at 45 per page gives 2 pages.
        val pages = (total + perPage - 1) / perPage
        // With zero pages this still clamps to 0.
        val cur = page.coerceIn(0, (pages - 1).coerceAtLeast(0))

        parent.div("pv-item-tabs") {
            div("pv-item-switch") { itemsBoxShowTab(shown, onShow, this) }
            if (shown == "storage" && storage_open != null) {
                val group = storageGroup(items, storage_open)
                // Keys look like "x:0", and the label shows the number after the colon plus one. A
                // part after the colon that is not a number throws here.
                val labels = group.map { (it.substringAfter(":").toInt() + 1).toString() }
                pager(labels, group.indexOf(storage_open), { i -> itemsBoxOpenPage(onOpen, group, i) }, { onOpen(null) })
            } else if (pages > 1) {
                pager((1..pages).map { "$it" }, cur, onPage)
            }
        }

        // The tabs above are still drawn before this early return.
        if (SBOKotlin.mc.level == null) {
            parent.p("pf-hint") { +"Items show up once you are in a world." }
            return
        }

        if (items_load != null) {
            if (Themes.itemsLoading == "simple") simpleItemsLoading(parent, items_load)
            else itemsLoading(parent, items_load)
            return
        }

        parent.div("pv-item-row") {
            div("pv-worn") {
                for (i in listOf(0, 1, 2, 3)) {
                    slot(this, items.equipment.getOrNull(i), "equipment$i")
                    slot(this, items.armor.getOrNull(i), "armor$i")
                }
                slot(this, items.pet, "pet")
            }
            div("pv-item-side") {
                when (shown) {
                    "storage" -> storage(this, items, storage_open, onOpen)
                    "accessories" -> if (items.accessories.isEmpty()) p("pf-hint") { +"No accessory bag." } else grid(this, items.accessories, cur)
                    "pets" -> if (items.pets.isEmpty()) p("pf-hint") { +"No pets." } else grid(this, items.pets, cur, if (items.pet != null) 0 else null)
                    "wardrobe" -> setPage(this, cur, items.wardrobeSlot, items::wardrobeSet)
                    "equipment" -> setPage(this, cur, items.equipmentSlot, items::equipmentSet)
                    "loadouts" -> loadouts(this, items, cur)
                    else -> inventory(this, items)
                }
            }
        }
    }

    // bodies of the loading, inventory, set page and loadout builders
    private fun itemsLoadingBody(load: ItemsLoad, filled: Float, parent: NodeBuilder) {
        parent.div("pv-loading-line") {
            if (load.done) {
                img("sbo:ui/partyfinder/check.svg", "pf-icon pv-loading-check")
                +" items loaded"
            } else {
                span("pv-loading-prompt") { +">" }
                +" building items"
                span("pv-loading-cursor") { +"_" }
            }
        }
        parent.div("pv-cells") {
            LOADING_ORDER.forEachIndexed { i, order ->
                // a cell fills as the progress passes its rank
                val fill = (filled - order).coerceIn(0f, 1f)
                div("pv-cell", null, null, i) {
                    // Locale.ROOT keeps a dot as the decimal separator. Some locales would write a
                    // comma, and the style would no longer parse.
                    div("pv-cell-fill", null, "transform: scale(${"%.3f".format(Locale.ROOT, fill)})")
                }
            }
        }
        parent.div("pv-loading-line pf-muted") { +"${load.built} / ${load.total}  ${load.percent}%" }
    }

    private fun simpleItemsLoadingBody(load: ItemsLoad, parent: NodeBuilder) {
        if (load.done) parent.img(
            path = "sbo:ui/partyfinder/check.svg",
            cls = "pf-icon pv-loading-check",
            payload = "check"
        ) else parent.img(
            path = "sbo:ui/partyfinder/refresh.svg",
            cls = "pf-icon pv-spinner",
            payload = "spinner"
        )
        parent.span("pf-muted") {
            +(if (load.done) "Items loaded" else "Loading items ${load.percent}%")
        }
        bar(parent, load.built, load.total, "pv-bar big pv-items-bar")
    }
    private fun inventoryTop(items: PlayerItems, parent: NodeBuilder) {
        // Slots 9 to 35 are drawn here, above the hotbar slots 0 to 8.
        for (i in 9 until 36) slot(parent, items.inventory.getOrNull(i), i)
    }
    private fun inventoryHotbar(items: PlayerItems, parent: NodeBuilder) {
        for (i in 0 until 9) slot(parent, items.inventory.getOrNull(i), i)
    }
    private fun setPageBody(first: Int, setOf: (Int) -> List<DisplayItem?>?, worn: Int?, parent: NodeBuilder) {
        // The outer loop walks the four pieces and the inner loop walks sets first+1 to first+9,
        // so set numbers are 1-based. With first = 0 this shows sets 1 to 9.
        for (j in 0 until 4) for (i in first + 1..first + 9) {
            val set = setOf(i)
            slot(parent, set?.getOrNull(j), "$i:$j", if (worn == i) "equipped" else null)
        }
    }
    private fun loadoutsEmpty(node: NodeBuilder) { with(node) { +"No loadouts set up." } }
    private fun loadoutsList(items: PlayerItems, first: Int, parent: NodeBuilder) {
        items.loadouts.drop(first).take(5).forEachIndexed { i, loadout ->
            parent.div("pv-loadout", null, null, first + i) {
                span("pv-loadout-number", null, null, null, loadout.name) { +"${first + i + 1}" }
                val armor = loadout.armorSet?.let { items.wardrobeSet(it) }
                val equipment = loadout.equipmentSet?.let { items.equipmentSet(it) }
                for (j in 0 until 4) slot(this, armor?.getOrNull(j), "a$j")
                div("pv-loadout-gap")
                for (j in 0 until 4) slot(this, equipment?.getOrNull(j), "e$j")
            }
        }
    }
}
