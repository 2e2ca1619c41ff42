/*
 * Overlays a paged list of attribute shards still to buy beside bazaar chest screens and sign
 * editors, for as long as a shopping trip started by start() lasts. start() snapshots shard stock,
 * resets paging and runs a bazaar search through MenuGuide.follow, whose callback ends the trip
 * and reopens the attributes guide. Bazaar chat lines add to boughtNow and clear shownFor, so the
 * next onRender recomputes rows from needed(). onRender lays the panel out in a GuiLibHud only
 * when something changed, draws it each frame and records where; onClick hit-tests that spot to
 * page, filter, sort, search a shard or type an amount into a sign.
 */
package net.selvotec.mod.diana.guide.attributes

import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.world.inventory.ChestMenu
import net.selvotec.guilib.core.dom.Element
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.fabric.GuiLibHud
import net.selvotec.mod.diana.guide.GuideAttribute
import net.selvotec.mod.diana.guide.GuideData
import net.selvotec.mod.diana.guide.GuideGui
import net.selvotec.mod.diana.guide.menus.MenuGuide
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.guis.GuiContentRenderEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore

object AttributeShopping {
    /**
     * Group 1 is the count with thousands commas, group 2 the shard name up to the word "Shard";
     * "[Bazaar] Claimed 1,280x X Shard" yields 1,280 and X.
     */
    private val BOUGHT = Regex("^\\[Bazaar] (?:Bought|Claimed) ([0-9,]+)x (.+?) Shard\\b")
    private var shopping = false
    /**
     * Key of the highlighted attribute; its page is shown first and its row gets the focus class.
     */
    private var focus: String? = null
    private var boughtNow = mapOf<String, Int>()
    /**
     * Stock per attribute key when the trip began, compared with current stock by notCountedYet.
     */
    private var stockAtStart = mapOf<String, Int>()

    fun start(attr: GuideAttribute) {
        shopping = true
        focus = attr.key
        shownFor = null
        // A negative page tells onRender to jump to the focused attribute's page on the first
        // frame.
        page = -1
        boughtNow = emptyMap()
        // Every attribute in every group is snapshotted, not only the focused one, because any
        // shard may be bought during the trip.
        stockAtStart = GuideData.guide.attributes.flatMap { it.list }
            .associate { it.key to ShardStock.have(it.key) }

        MenuGuide.follow(search(attr)) {
            shopping = false
            shownFor = null
            drawnAt = null
            boughtNow = emptyMap()
            GuideGui.open("attributes")
        }
    }

    fun register() {
        Register.onChatMessage(BOUGHT, true) { _, match ->
            if (!shopping) return@onChatMessage
            // Commas are stripped before parsing, so 1,280 becomes 1280; an unparsable count drops
            // the message.
            val amount = match.groupValues[1].replace(",", "").toIntOrNull() ?: return@onChatMessage
            val name = match.groupValues[2].trim()
            // The name is matched case-insensitively across all attributes; a shard with no
            // matching attribute is ignored.
            val attr = GuideData.guide.attributes.flatMap { it.list }
                .firstOrNull { it.name.equals(name, ignoreCase = true) } ?: return@onChatMessage
            // Tally the buy and force the panel to rebuild.
            boughtNow = boughtNow + (attr.key to ((boughtNow[attr.key] ?: 0) + amount))
            shownFor = null
        }
    }

    // Shards bought this trip that the stock count does not show yet.
    private fun notCountedYet(key: String): Int {
        val bought = boughtNow[key] ?: return 0
        // Stock growth since the start, floored at zero so a stock drop never counts as bought.
        val already = (ShardStock.have(key) - (stockAtStart[key] ?: 0)).coerceAtLeast(0)
        // Bought 10 with stock going from 5 to 8 gives 3 already counted, so 7 are returned.
        return (bought - already).coerceAtLeast(0)
    }

    /**
     * Sort order when byPriority is set; a priority missing from this list gets index -1 and sorts
     * first.
     */
    private val PRIORITY = listOf("must", "should", "can")
    private val FILTERS = listOf("all", "must", "should", "can")

    private var filter = "all"
    private var byPriority = false

    private fun search(attr: GuideAttribute) = "bz ${attr.name} Shard"

    // Profile attribute levels; when null, the guide's cached levels are used.
    @Volatile
    var profileLevels: Map<String, Int>? = null

    fun stockChanged() {
        // Clearing shownFor makes the next frame rebuild rows from the new stock.
        shownFor = null
    }

    private var rows: List<AttrRow> = emptyList()
    private var hovered: String? = null
    /**
     * Set whenever rows, hover or focus change; onRender then re-renders the HUD once.
     */
    private var dirty = true

    private fun needed(): List<AttrRow> {
        val levels = profileLevels ?: GuideGui.cachedAttributeLevels()
        // Keeps only attributes with a bazaar entry and a known, unmaxed level, drops rows whose
        // remaining shards reach zero, and sorts cheapest first with unknown coins last.
        return attrRows(GuideData.guide, levels).asSequence()
            .filter { it.attr.bazaar != null && it.level != null && !it.maxed }
            .map { row ->
                // Take off shards already bought but not yet counted in stock.
                val extra = notCountedYet(row.attr.key)
                // With next 4, shards 20 and 6 uncounted, the row becomes next 0 and shards 14 and
                // still shows.
                if (extra == 0) row
                else row.copy(
                    next = row.next?.let { (it - extra).coerceAtLeast(0) },
                    shards = row.shards?.let { (it - extra).coerceAtLeast(0) },
                )
            }
            .filter { (it.shards ?: 0) > 0 && (filter == "all" || it.attr.priority == filter) }
            .sortedWith(if (byPriority) compareBy<AttrRow>({ PRIORITY.indexOf(it.attr.priority) }, { it.coins ?: Long.MAX_VALUE }) else compareBy<AttrRow> { it.coins ?: Long.MAX_VALUE })
            .toList()
    }

    // Height of the open chest; sign screens use a six-row chest.
    private const val CHEST_BASE_HEIGHT = 114
    private const val SLOT_SIZE = 18
    private const val SIGN_MENU_ROWS = 6

    private fun menuHeight(screen: Screen): Int {
        // Rows come from a chest menu; any other screen, such as a sign editor, counts as six
        // rows.
        val rows = (screen as? AbstractContainerScreen<*>)?.let { it.menu as? ChestMenu }?.rowCount
            ?: SIGN_MENU_ROWS
        // A six-row chest gives 114 + 6 * 18 = 222.
        return CHEST_BASE_HEIGHT + rows * SLOT_SIZE
    }

    // Panel height besides the row list.
    private const val PANEL_EXTRA_HEIGHT = 68
    private var page = 0
    private var perPage = 1
    private var shownFor: Screen? = null
    private var drawnAt: Pair<Int, Int>? = null

    private var hud: GuiLibHud? = null

    fun onRender(event: GuiContentRenderEvent) {
        if (!shopping) return
        val screen = event.screen
        val sign = screen is AbstractSignEditScreen

        val (x, y) = position(screen) ?: return

        if (screen !== shownFor) {
            shownFor = screen
            rows = needed()
            // For a 222-high menu, (222 - 68) / 12 gives 12 rows per page, never fewer than one.
            perPage = ((menuHeight(screen) - PANEL_EXTRA_HEIGHT) / LINE_HEIGHT).coerceAtLeast(1)
            // jump to the focused attribute's page the first time it shows.
            if (page < 0) page = (rows.indexOfFirst { it.attr.key == focus }.coerceAtLeast(0)) / perPage
            hovered = null
            dirty = true
        }

        // Created once and reused on every screen for the rest of the session.
        val hud = AttributeShopping.hud ?: GuiLibHud(listOf("sbo:ui/dianaguide/shopping.css")).also { AttributeShopping.hud = it }

        // hover is an id hit-test; only a change needs the panel rebuilt.
        val id = if (drawnAt != null) idAt(hud, event.mouseX.toDouble() - x, event.mouseY.toDouble() - y) else null
        if (id != hovered) { hovered = id; dirty = true }
        if (dirty) {
            // Layout runs only when dirty, while drawing runs every frame.
            hud.render { panel(sign) }
            dirty = false
        }
        hud.draw(event.context, x, y)
        // onClick needs this position to map clicks into the panel.
        drawnAt = x to y
    }

    // lines/numbers carry ids (row:/next:/max:), so hit-testing is a layout
    // lookup instead of hand-computed rects.
    fun onClick(event: GuiMouseClickBefore) {
        // Only left clicks on the screen the rows were built for are handled.
        if (!shopping || event.button != 0 || event.screen !== shownFor) return
        val hud = AttributeShopping.hud ?: return
        val (px, py) = drawnAt ?: return
        val id = idAt(hud, event.mouseX - px.toDouble(), event.mouseY - py.toDouble()) ?: return

        if (id == "page:prev" || id == "page:next") {
            // The page is not bounded here; pageOf clamps it on the rebuild.
            page += if (id == "page:next") 1 else -1
            dirty = true
            return
        }
        if (id.startsWith("filter:") || id == "sort") {
            if (id == "sort") byPriority = !byPriority else filter = id.substringAfter(':')
            // A new filter or sort order changes the row set, so rows are recomputed and paging
            // restarts.
            rows = needed()
            page = 0
            dirty = true
            return
        }

        // row:, next: and max: ids all end in the attribute key.
        val attrKey = id.substringAfter(':')
        val row = rows.find { it.attr.key == attrKey } ?: return
        val sign = event.screen as? AbstractSignEditScreen
        when {
            // on a sign, Next/Max type the amount; elsewhere a row searches the bazaar.
            sign != null && id.startsWith("next:") -> row.next?.let { type(sign, it) }
            // A null amount types nothing.
            sign != null && id.startsWith("max:") -> row.shards?.let { type(sign, it) }
            sign == null && id.startsWith("row:") -> {
                // focus the clicked shard and search it.
                focus = row.attr.key
                dirty = true
                // Sends the same bazaar search that start() used, for the clicked shard.
                Chat.command(search(row.attr))
            }
        }
    }

    private const val PANEL_WIDTH = 190
    private const val LINE_HEIGHT = 12

    // Clamps the page and returns it with the page count.
    private fun pageOf(perPage: Int): Pair<Int, Int> {
        // Ceiling division: 25 rows at 12 per page gives 3 pages, and an empty list still gives 1.
        val count = ((rows.size + perPage - 1) / perPage).coerceAtLeast(1)
        // Writes the clamped value back, so Prev on page 0 stays at 0 afterwards.
        page = page.coerceIn(0, count - 1)
        return page to count
    }

    // the whole panel as html/css. sign screens get clickable Next/Max cells;
    // elsewhere a row click searches that shard.
    private fun NodeBuilder.panel(sign: Boolean) {
        val (page, pages) = pageOf(perPage)
        val shown = rows.drop(page * perPage).take(perPage)
        div("shop") {
            div("shop-head") {
                span("shop-title") { +"Attribute Shards" }
                span("shop-col") { +"Next" }
                span("shop-col") { +"Max" }
                span("shop-col coins") { +"Coins" }
            }
            // filter chips + price/priority toggle. ids feed idAt/onClick, so
            // hover is a css class (.hover) toggled from hovered.
            div("shop-controls") {
                FILTERS.forEach { name ->
                    val fid = "filter:$name"
                    span("shop-chip" + (if (filter == name) " on" else "") + (if (hovered == fid) " hover" else ""), id = fid, key = name) {
                        +(name.replaceFirstChar { it.uppercase() })
                    }
                }
                span("shop-grow")
                span("shop-chip" + (if (hovered == "sort") " hover" else ""), id = "sort") {
                    +(if (byPriority) "Priority" else "Price")
                }
            }
            if (rows.isEmpty()) div("shop-hint") { +"Nothing left to buy here." }
            shown.forEach { line(it, sign) }
            // pad short pages so the pager never jumps vertically
            if (pages > 1) repeat(perPage - shown.size) { div("shop-row empty", key = "empty$it") { span("shop-name") { +"-" }; span("shop-col") { +"-" } } }
            if (pages > 1) div("shop-pages") {
                span("shop-page" + (if (page == 0) " off" else "") + (if (hovered == "page:prev") " hover" else ""), id = "page:prev") { +"‹" }
                span("shop-page-text") { +"${page + 1} / $pages" }
                span("shop-page" + (if (page == pages - 1) " off" else "") + (if (hovered == "page:next") " hover" else ""), id = "page:next") { +"›" }
            }
            div("shop-hint") { +(if (sign) "Click Next or Max to type it in." else "Click a shard to search it.") }
        }
    }

    private fun NodeBuilder.line(r: AttrRow, sign: Boolean) {
        val key = r.attr.key
        // Row hover only applies off a sign, the only case where rows carry an id.
        val cls = "shop-row" + (if (key == focus) " focus" else "") + (if (!sign && hovered == "row:$key") " hover" else "")
        // On a sign the row has no id, so hit-testing lands on the Next/Max cells instead.
        div(cls, id = if (sign) null else "row:$key", key = key) {
            span("shop-name r-${r.attr.rarity}") { +((if (key == focus) "▶ " else "") + r.attr.name) }
            number("next:$key", r.next, sign)
            number("max:$key", r.shards, sign)
            span("shop-col coins") { +(r.coins?.let { shortCoins(it.toDouble()) } ?: "-") }
        }
    }

    private fun NodeBuilder.number(id: String, value: Int?, sign: Boolean) {
        val cls = "shop-col" + (if (sign) " pick" else "") + (if (sign && hovered == id) " hover" else "")
        // Cells are clickable only on a sign.
        span(cls, id = if (sign) id else null) { +(value?.toString() ?: "-") }
    }

    private fun idAt(hud: GuiLibHud, x: Double, y: Double): String? {
        // Points outside the HUD box return null before any hit-test.
        if (x < 0 || y < 0 || x > hud.width || y > hud.height) return null
        // Walks up from the hit node to the nearest ancestor with an id, so text inside a chip or
        // row resolves to that chip or row.
        var node: Element? = hud.root.painter.hitTest(x.toFloat(), y.toFloat())
        while (node != null) {
            node.id?.let { return it }
            node = node.parent
        }
        return null
    }

    private const val CLEAR_PRESSES = 16

    // Clears the sign line with backspaces (key 259), then types the amount.
    private fun type(sign: AbstractSignEditScreen, amount: Int) {
        repeat(CLEAR_PRESSES) { sign.keyPressed(KeyEvent(259, 0, 0)) }
        // Each digit is sent as its own character event, as if typed.
        amount.toString().forEach { sign.charTyped(CharacterEvent(it.code)) }
    }

    private const val CHEST_WIDTH = 176
    private const val SIGN_HALF_WIDTH = 52
    private const val SIGN_TOP = 40
    private const val GAP = 4

    // the sign panel sits just right of the editor; chests sit to the side,
    // flipping to the left only when it would run off-screen.
    private fun position(screen: Screen): Pair<Int, Int>? {
        if (screen is AbstractSignEditScreen) {
            // Horizontal screen center plus half the sign width and a gap; the top is fixed.
            return (screen.width / 2 + SIGN_HALF_WIDTH + GAP) to SIGN_TOP
        }
        val menu = (screen as? AbstractContainerScreen<*>)?.menu as? ChestMenu ?: return null
        val width = CHEST_WIDTH
        val height = CHEST_BASE_HEIGHT + menu.rowCount * SLOT_SIZE
        val left = (screen.width - width) / 2
        val top = (screen.height - height) / 2
        val x = left + width + GAP
        // On a 480-wide screen a chest has left 152, so x is 332, and 332 + 190 exceeds 480; the
        // left side gives -42, clamped to 0.
        return (if (x + PANEL_WIDTH <= screen.width) x else (left - PANEL_WIDTH - GAP).coerceAtLeast(0)) to top
    }
}
