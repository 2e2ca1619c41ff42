/*
 * Captures task progress from the event "Tasks" container menu and stores it through ProfileSaved.
 * When an opened container's unformatted title starts with "Tasks" and contains "Event", a read is
 * scheduled after a delay. The read parses lore lines of the menu's items and merges the tasks
 * into the saved state, stamping readAt. find and readAt only read that stored state back.
 */
package net.selvotec.mod.diana.guide.menus

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.ProfileSaved
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.time.TimeUtil
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen

object EventTasksReader {
    private const val MENU_ITEMS_DELAY_MS = 500L
    private const val MENU_TITLE = "Tasks"
    private const val MENU_PART = "Event"

    // Each task line reads "<marker> <name> (<progress>/<needed>)"; the progress group is optional.
    // The task counts as done when the marker is a check mark.
    private val LINE = Regex("""^([✔✓✖✗])\s*(.+?)(?:\s+\((\d+)/(\d+)\))?$""")
    private val DONE = setOf('✔', '✓')

    private val saved = ProfileSaved(
        "event-tasks.json",
        EventTasksState.serializer(),
        "event tasks",
    )

    val readAt: Long? get() = saved.get()?.readAt

    /**
     * Matching is a case-insensitive substring test on stored names, and the first entry in map
     * order wins, so "Dig" would also match "Dig Burrows".
     */
    fun find(name: String): TaskRead? =
        saved.get()?.tasks?.entries?.firstOrNull { it.key.contains(name, ignoreCase = true) }?.value

    // The menu items are read after a short delay so they are present once the screen has opened.
    fun onMenuOpen(event: GuiOpenEvent) {
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        val title = TextUtil.removeFormatting(screen.title.string)
        if (!title.startsWith(MENU_TITLE) || !title.contains(MENU_PART)) return
        TickScheduler.sleep(MENU_ITEMS_DELAY_MS) { read(screen) }
    }

    private fun read(screen: AbstractContainerScreen<*>) {
        // Slots whose container is the player's own inventory are skipped, so only the menu's
        // items are parsed.
        val own = SBOKotlin.mc.player?.inventory
        val lines = screen.menu.slots
            .filter { it.container != own && !it.item.isEmpty }
            .flatMap { slot -> ItemLookup(slot.item).cleanLoreList.map { it.trim() } }
        val parsed = lines.mapNotNull { line ->
            val m = LINE.find(line) ?: return@mapNotNull null
            // "✔ Kill Mobs (3/5)" gives name "Kill Mobs", done true, 3 and 5. Without the
            // parenthesised part, groups 3 and 4 are empty and become null. If a name repeats,
            // toMap keeps the later line.
            m.groupValues[2].trim() to TaskRead(
                m.groupValues[1][0] in DONE,
                m.groupValues[3].toIntOrNull(),
                m.groupValues[4].toIntOrNull(),
            )
        }.toMap()
        // When nothing parses, the stored tasks and readAt stay unchanged.
        if (parsed.isEmpty()) return
        val state = saved.get() ?: EventTasksState()
        // Merging with + keeps tasks missing from this read and replaces those read again.
        saved.set(state.copy(tasks = state.tasks + parsed, readAt = TimeUtil.currentTimeMillis()))
    }
}
