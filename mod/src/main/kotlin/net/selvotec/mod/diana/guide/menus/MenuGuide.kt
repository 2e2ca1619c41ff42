/*
 * Walks the player through in-game menus along a route. `start` and `follow` reset the shared
 * state and send a chat command. `onTick` watches whether a container or sign screen is open,
 * decides when the player has left, and fires the stored `onLeave` callback at most once. `onKey`
 * marks Escape closes so that leaving is noticed at once. `onRender` resolves each page through
 * `view`, feeds the result to `progress`, and draws pulsing boxes over the slots to click. Only
 * one route or command is tracked at a time, held in the object's fields.
 */
package net.selvotec.mod.diana.guide.menus

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.Slot
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.guis.GuiKeyEvent
import net.selvotec.mod.utils.events.impl.guis.GuiPostRenderEvent
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.time.TimeUtil
import kotlin.math.PI
import kotlin.math.sin

/**
 * Guides the player through menus along a [MenuPath] by highlighting
 * the slots to click on each page, and reports when the menu is left.
 */
object MenuGuide {

    /**
     * Each step pairs a title fragment with the item name to click on that page. On the target
     * page, any `offToggles` item whose lore shows "Enabled: ON" is highlighted so it can be
     * switched off.
     */
    val MAGIC_FIND = MenuPath(
        title = "Update Magic Find",
        command = "stats",
        steps = listOf(
            "Stats & Equipment" to "Miscellaneous Stats",
            "Your Stats Breakdown" to "Magic Find",
            "Magic Find" to "Flat Bonuses",
        ),
        target = "Magic Find ➜ Flat Bonuses",
        offToggles = listOf("Group By Category", "Flatten Stats Menu"),
    )

    val TRACKING = MenuPath(
        title = "Update Tracking",
        command = "stats",
        steps = listOf(
            "Stats & Equipment" to "Miscellaneous Stats",
            "Your Stats Breakdown" to "Tracking",
            "Tracking" to "Flat Bonuses",
        ),
        target = "Tracking ➜ Flat Bonuses",
        offToggles = listOf("Group By Category", "Flatten Stats Menu"),
    )

    val AUTOPET = MenuPath(
        title = "Read Autopet",
        command = "pets",
        steps = listOf("Pets" to "Autopet"),
        target = "Autopet",
    )

    val BESTIARY = MenuPath(
        title = "Read Bestiary",
        command = "bestiary",
        steps = listOf("Bestiary" to "Mythological Creatures"),
        target = "Mythological Creatur",
    )

    val EVENT_TASKS = MenuPath(
        title = "Read Event Tasks",
        command = "sblevel",
        steps = listOf(
            "SkyBlock Leveling" to "Ways to Level Up",
            "Ways to Level Up" to "Event Tasks",
        ),
        target = "Tasks ➜ Event",
    )

    /**
     * This route has no steps, so only the target page is guided. Advanced Mode counts as wrong
     * while no trimmed lore line contains "Toggled: ON". Once nothing is wrong, the "Next Page"
     * item is highlighted.
     */
    val ATTRIBUTES = MenuPath(
        title = "Update Attributes",
        command = "attributemenu",
        steps = emptyList(),
        target = "Attribute Menu",
        fixes = listOf(MenuFix("Advanced Mode") { lore -> lore.none { "Toggled: ON" in it } }),
        nextPage = "Next Page",
    )

    /** How long to wait for the first menu to open before giving up. */
    private const val FIRST_MENU_WAIT_MS = 5_000L

    /** Grace period before acting on a menu close. */
    private const val CLOSE_DEBOUNCE_MS = 500L

    private const val GO_BACK = "Go Back"

    /**
     * Matches a page counter in a title, such as "(2/5)": group 1 is the page and group 2 the page
     * count.
     */
    private val PAGE = Regex("""\((\d+)/(\d+)\)""")

    /** The route being walked, or null when idle. */
    private var active: MenuPath? = null
    /**
     * Stored by `begin` and invoked by `onTick` at most once, and only after a menu was seen and
     * then left.
     */
    private var onLeave: (() -> Unit)? = null
    private var closedByKey = false
    private var startedAt = 0L
    /**
     * Becomes true on the first tick where a container or sign screen is open.
     */
    private var menuSeen = false
    /**
     * Zero means no menu has been left since the last one was open.
     */
    private var leftAt = 0L
    internal val progress = RouteProgress()

    /** Returns the walked route, or null when idle. */
    internal val current get() = active

    /**
     * Overwrites any previous route and callback without invoking the old callback.
     */
    private fun begin(path: MenuPath?, onLeave: (() -> Unit)?) {
        active = path
        this.onLeave = onLeave
        closedByKey = false
        startedAt = TimeUtil.currentTimeMillis()
        menuSeen = false
        leftAt = 0L
        progress.reset()
        GuiLib.close()
    }

    fun start(path: MenuPath, onLeave: (() -> Unit)? = null) {
        begin(path, onLeave)
        Chat.command(path.command)
    }

    /** Runs a command without a route and calls [onLeave] once its menu is closed. */
    fun follow(command: String, onLeave: () -> Unit) {
        begin(null, onLeave)
        Chat.command(command)
    }

    @Suppress("unused")
    fun onTick(event: TickEvent) {
        if (active == null && onLeave == null) return
        val now = TimeUtil.currentTimeMillis()
        // Sign editing counts as an open menu, so switching from a chest to a sign prompt is not
        // treated as leaving.
        val menuOpen = SBOKotlin.mc.gui.screen() is AbstractContainerScreen<*> ||
                SBOKotlin.mc.gui.screen() is AbstractSignEditScreen
        if (menuOpen) {
            menuSeen = true
            leftAt = 0L
            return
        }
        // Opening a menu again resets this to zero, so brief screen swaps restart the grace
        // period.
        if (menuSeen && leftAt == 0L) leftAt = now
        // Suppose the menu closed at t=1000 without Escape: leave fires on the first tick after
        // t=1500. After Escape, it fires on the first tick with no menu screen.
        val left = menuSeen && (closedByKey || now - leftAt > CLOSE_DEBOUNCE_MS)
        // If no menu opens within 5 s of starting, the state is dropped and the callback is never
        // run.
        val waitedTooLong = !menuSeen && now - startedAt > FIRST_MENU_WAIT_MS

        if (left || waitedTooLong) {
            active = null
            closedByKey = false
            // The callback is taken and cleared before it runs, so if it starts a new route, its
            // new callback survives.
            val back = onLeave
            onLeave = null
            progress.reset()
            if (left) back?.invoke()
        }
    }

    @Suppress("unused")
    fun onKey(event: GuiKeyEvent) {
        // The flag is only read once `menuSeen` is true.
        if (onLeave == null && active == null) return
        // 256 is the Escape key
        if (event.key == 256 && event.screen is AbstractContainerScreen<*>) closedByKey = true
    }

    @Suppress("unused")
    fun onRender(event: GuiPostRenderEvent) {
        val path = active ?: return
        // After two minutes the route stops being drawn. Only `active` is cleared, so leave
        // detection and `onLeave` still work.
        if (TimeUtil.currentTimeMillis() - startedAt > 120_000) {
            active = null
            return
        }
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        val pageView = view(path, screen) ?: return
        progress.update(path, pageView)
        for (slot in pageView.highlights) highlight(event, screen, slot)
    }

    /** Resolves a menu page against a route. */
    internal fun view(path: MenuPath, screen: AbstractContainerScreen<*>): PageView? {
        val title = TextUtil.removeFormatting(screen.title.string)
        val own = SBOKotlin.mc.player?.inventory
        // Only slots outside the player's own inventory that hold an item are considered. An empty
        // result yields null, giving no highlights and no progress update.
        val items = screen.menu.slots.filter { it.container !== own && !it.item.isEmpty }
        if (items.isEmpty()) return null

        if (title.contains(path.target)) {
            // If the route has fixes but none of their items is on this page, the page is skipped.
            if (path.fixes.isNotEmpty() && path.fixes.none { viewNamed(items, it.item).isNotEmpty() }) return null
            val on = path.offToggles.flatMap { viewNamed(items, it) }
                .filter { slot -> ItemLookup(slot.item).cleanLoreList.any { "Enabled: ON" in it } }
            val wrong = path.fixes.flatMap { fix ->
                viewNamed(items, fix.item).filter { fix.wrong(ItemLookup(it.item).cleanLoreList.map { l -> l.trim() }) }
            }
            // The page counts as complete only when no toggle is on and no fix is wrong.
            val complete = on.isEmpty() && wrong.isEmpty()
            val next = if (complete) path.nextPage?.let { viewNamed(items, it).firstOrNull() } else null
            // For a title like "Attribute Menu (2/5)", `page` is 2 and `pages` is 5. Without a
            // counter, both are null.
            val page = PAGE.find(title)
            return PageView(
                doneSteps = path.steps.size,
                highlights = on + wrong + listOfNotNull(next),
                fix = true,
                complete = complete,
                onItems = (on + wrong).map { TextUtil.removeFormatting(it.item.hoverName.string).trim() },
                page = page?.groupValues?.get(1)?.toIntOrNull(),
                pages = page?.groupValues?.get(2)?.toIntOrNull(),
            )
        }

        // The last step whose fragment appears in the title wins. For MAGIC_FIND on a page titled
        // "Magic Find", that is index 2, so "Flat Bonuses" is highlighted.
        val index = path.steps.indexOfLast { title.contains(it.first) }
        val next = path.steps.getOrNull(index)?.second
            ?.let { viewNamed(items, it).firstOrNull() }
        // If no step matches, or the step's item is missing, the done index is null and "Go Back"
        // is highlighted instead.
        return PageView(
            if (index >= 0 && next != null) index else null,
            listOfNotNull(next ?: viewNamed(items, GO_BACK).firstOrNull())
        )
    }

    /**
     * Chest screen geometry: the panel is 176 wide and 114 plus 18 per row tall, centred on the
     * screen.
     */
    private const val CHEST_WIDTH = 176
    private const val CHEST_BASE_HEIGHT = 114
    private const val SLOT_SIZE = 18
    /**
     * ARGB colour used for the four border strips.
     */
    private const val OUTLINE = -0xAA00AB
    private const val FILL_RGB = 0x55FF55
    private const val FILL_MIN_ALPHA = 48
    private const val FILL_MAX_ALPHA = 144
    private const val PULSE_MS = 900.0

    private fun highlight(event: GuiPostRenderEvent, screen: AbstractContainerScreen<*>, slot: Slot) {
        // Only chest menus are highlighted, because the row count is needed to find the panel's
        // top.
        val rows = (screen.menu as? ChestMenu)?.rowCount ?: return
        val left = (screen.width - CHEST_WIDTH) / 2 + slot.x
        // With 6 rows on a 480-high screen, the panel top is (480 − 114 − 108) / 2 = 129, and
        // `slot.y` is then added to it.
        val top = (screen.height - CHEST_BASE_HEIGHT - rows * SLOT_SIZE) / 2 + slot.y
        highlight(event, left - 1, top - 1, left + SLOT_SIZE - 1, top + SLOT_SIZE - 1)
    }

    private fun highlight(event: GuiPostRenderEvent, x0: Int, y0: Int, x1: Int, y1: Int) {
        val ctx = event.context
        // Sine wave mapped to 0..1, repeating every 900 ms.
        val pulse = (sin(TimeUtil.currentTimeMillis().toDouble() / PULSE_MS * 2 * PI) + 1) / 2
        // Alpha sweeps between 48 and 144. At a pulse of 0.5 it is 96.
        val alpha = (FILL_MIN_ALPHA + pulse * (FILL_MAX_ALPHA - FILL_MIN_ALPHA)).toInt()
        // The fill is inset one pixel, and alpha is shifted into the top byte of the colour.
        ctx.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, (alpha shl 24) or FILL_RGB)

        // Each border strip is two pixels thick, centred on the box edge: top, bottom, left,
        // right.
        ctx.fill(x0 - 1, y0 - 1, x1 + 1, y0 + 1, OUTLINE)
        ctx.fill(x0 - 1, y1 - 1, x1 + 1, y1 + 1, OUTLINE)
        ctx.fill(x0 - 1, y0 - 1, x0 + 1, y1 + 1, OUTLINE)
        ctx.fill(x1 - 1, y0 - 1, x1 + 1, y1 + 1, OUTLINE)
    }

    /**
     * Matches by substring on the unformatted name, so a name like "Tracking" matches any item
     * whose name contains it.
     */
    private fun viewNamed(items: List<Slot>, name: String): List<Slot> =
        items.filter { TextUtil.removeFormatting(it.item.hoverName.string).contains(name) }
}
