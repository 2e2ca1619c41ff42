/*
 * Each render of a chest screen while MenuGuide.current is set turns the route and
 * MenuGuide.progress into checklist lines and picks one hint. The GuiLib panel is rebuilt only
 * when a key made from that content changes, then drawn beside the chest. State carried across
 * frames includes the lazily created hud, the last key and the previous frame's done count. That
 * count lets a newly finished line show as a note for NOTE_MS.
 */
package net.selvotec.mod.diana.guide.menus

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.world.inventory.ChestMenu
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.fabric.GuiLibHud
import net.selvotec.mod.utils.events.impl.guis.GuiContentRenderEvent
import net.selvotec.mod.utils.time.TimeUtil

/**
 * The checklist drawn beside a chest menu while a menu route is being guided:
 * a progress bar and one row per checkpoint, the route and its state side by
 * side on the head line.
 */
object MenuGuidePanel {
    /**
     * Chest screen geometry: its height is the base plus 18 per row, so a 6-row chest is 114 + 108
     * = 222 pixels tall.
     */
    private const val CHEST_WIDTH = 176
    private const val CHEST_BASE_HEIGHT = 114
    private const val SLOT_SIZE = 18
    private const val GAP = 4
    private const val PANEL_WIDTH = 150
    private const val NOTE_MS = 1_500L

    private var hud: GuiLibHud? = null
    private var shown: String? = null
    /**
     * -1 means no frame has been counted yet. It is reset whenever the route is cleared, so the
     * first frame of a new route never shows a note.
     */
    private var doneBefore = -1
    private var note: String? = null
    private var noteUntil = 0L

    private class Line(val text: String, val done: Boolean)

    fun onRender(event: GuiContentRenderEvent) {
        val path = MenuGuide.current ?: run {
            doneBefore = -1
            return
        }

        // Only decorate chests.
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        val menu = screen.menu as? ChestMenu ?: return
        val progress = MenuGuide.progress
        val lines = lines(path, progress)
        val done = lines.count { it.done }

        val now = TimeUtil.currentTimeMillis()
        /**
         * A note is set only when the done count rose since the last frame. For example, 2 before
         * and 3 now gives 2 in 0 until 3, and the note is the text of the last done line. A
         * falling or unchanged count sets nothing.
         */
        if (doneBefore in 0 until done) {
            note = lines.lastOrNull { it.done }?.text
            noteUntil = now + NOTE_MS
        }
        doneBefore = done

        /**
         * note is never cleared, so expiry is decided by comparing the time alone.
         */
        val noting = note != null && now < noteUntil

        // The hint says what to do right now: only ever the one thing. The
        // full checklist is in the rows above.
        val hint = when {
            progress.complete -> "Press ESC to go back to the guide."
            noting -> "✓ $note"
            progress.offWay -> "This page is off the way. Click Go Back."
            progress.reached < path.steps.size || progress.settled ->
                lines.firstOrNull { !it.done }?.let { "Next: ${it.text}" } ?: ""
            else -> "Click the outlined buttons."
        }

        /**
         * noting has no field of its own in the key, but while a note shows the hint text differs,
         * so the key still changes when it starts and ends.
         */
        val key = buildString {
            append(path.name).append('|')
            append(lines.joinToString { "${it.text}:${it.done}" })
            append('|').append(hint).append('|').append(progress.complete)
        }
        val hud = MenuGuidePanel.hud
            ?: GuiLibHud(listOf("sbo:ui/dianaguide/menuguide.css")).also { MenuGuidePanel.hud = it }
        // Only rebuild the panel when its content changed.
        if (key != shown) {
            shown = key
            hud.render { panel(path, lines, hint, progress.complete, noting) }
        }

        val guiLeft = (screen.width - CHEST_WIDTH) / 2
        /**
         * With a screen height of 480 and a 3-row chest, the panel top is (480 - 114 - 54) / 2 =
         * 156.
         */
        val guiTop = (screen.height - CHEST_BASE_HEIGHT - menu.rowCount * SLOT_SIZE) / 2

        // Right of the chest when it fits, otherwise left of it.
        val right = guiLeft + CHEST_WIDTH + GAP
        /**
         * With a screen width of 427, guiLeft is 125 and right is 305. Since 305 + 150 > 427, the
         * panel goes left to 125 - 154 = -29, which is clamped to 0.
         */
        val x = if (right + PANEL_WIDTH <= screen.width) right
        else (guiLeft - PANEL_WIDTH - GAP).coerceAtLeast(0)
        hud.draw(event.context, x, guiTop)
    }

    /**
     * The opening line is always done. Step i is done once reached > i. Toggle, fix and page lines
     * also need the target page reached and progress settled.
     */
    private fun lines(path: MenuPath, progress: RouteProgress): List<Line> {
        val lines = mutableListOf<Line>()
        lines += Line("Open /${path.command}", true)

        // The target page is reached once every step has been clicked.
        val onTarget = progress.reached >= path.steps.size

        path.steps.forEachIndexed { index, (_, name) ->
            lines += Line("Click $name", progress.reached > index)
        }
        if (path.offToggles.isNotEmpty()) {
            lines += Line("Turn off ${path.offToggles.joinToString(" and ")}", onTarget && progress.settled)
        }
        for (fix in path.fixes) lines += Line("Turn on ${fix.item}", onTarget && progress.settled)
        if (path.nextPage != null) {
            val total = progress.pageCount
            val text = if (total != null) "Turn every page (${progress.pagesSeen.size}/$total)" else "Turn every page"
            lines += Line(text, onTarget && progress.settled && progress.pagesDone(path))
        }
        // A route with nothing to do on the page still gets one line.
        if (path.steps.isEmpty() && path.offToggles.isEmpty() && path.fixes.isEmpty() && path.nextPage == null) {
            lines += Line("Open the page", onTarget)
        }
        return lines
    }

    private fun NodeBuilder.panel(
        path: MenuPath,
        lines: List<Line>,
        hint: String,
        complete: Boolean,
        noting: Boolean,
    ) {
        val done = lines.count { it.done }
        // The list always holds the opening line, so lines.size is at least 1. With 3 of 7 lines
        // done, integer division gives 300 / 7 = 42%.
        val percent = if (complete) 100 else done * 100 / lines.size.coerceAtLeast(1)
        val width = "width: $percent%"
        div(if (complete) "mg complete" else "mg") {
            div("mg-head") {
                span("mg-title") { +path.name }
                span("mg-state") { +(if (complete) "✓ Complete" else "$done/${lines.size}") }
            }
            div("mg-bar") { div("mg-bar-fill", style = width) }
            lines.forEachIndexed { index, line ->
                val current = !complete && !line.done && lines.take(index).all { it.done }
                val state = if (line.done) "done" else if (current) "current" else "todo"
                div("mg-line $state", id = "line$index") {
                    span("mg-mark") {
                        +(
                            when (state) {
                                "done" -> "✓"
                                "current" -> "▶"
                                else -> "○"
                            }
                            )
                    }
                    span("mg-text") { +line.text }
                }
            }
            if (hint.isNotEmpty()) {
                // The extra note class is present only while the hint is a note.
                val kind = if (noting) "mg-hint note" else "mg-hint"
                div(kind) { +hint }
            }
        }
    }
}
