/*
 * Builds the Diana loot overlay from the tracker chosen by Trackers.lootTracker. view() turns each
 * counted drop into a row with its amount, lootshare extra and price. It drops rows that are empty
 * or hidden as the settings say, orders them through sortLines, and adds a footer of coins,
 * profit, burrows and playtime. generateLines and content draw that same View as legacy text lines
 * or as GUI nodes, and clicks pass through elementClicked to the badges, the move controls or the
 * hide toggle. profit() also serves the events menu, and askResetSession replaces the session
 * tracker after a confirm.
 */
package net.selvotec.mod.overlays

import net.minecraft.ChatFormatting
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.mod.guis.ConfirmGui
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.settings.categories.Trackers.CompactTracker
import net.selvotec.mod.settings.categories.Trackers.LootSort
import net.selvotec.mod.settings.categories.Trackers.TrackerLook
import net.selvotec.mod.settings.categories.Trackers.TrackerMode
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaItemsData
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerSessionData
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.ItemPrices
import net.selvotec.mod.utils.math.NumberUtil
import net.selvotec.mod.utils.overlay.OverlayTextLine
import net.selvotec.mod.utils.overlay.isCraftingScreenOpen
import net.selvotec.mod.utils.time.TimeUtil

/** The Diana loot tracker: the drops of the chosen tracker (total, event or session). */
object DianaLoot : DianaOverlay<DianaLoot.View>(
    "DianaLootOverlay", TrackerLook.LOOT, { Trackers.lootTracker != TrackerMode.OFF }, 10f, 60f,
    exampleLines = listOf(OverlayTextLine("§e§lDiana Loot §7(Event)"), OverlayTextLine("§dChimera§7: §b1")),
) {
    // The sort default is read from the settings each time a View is built.
    data class View(val mode: String, val rows: List<Row>, val footer: List<Row>, val inventory: Boolean, val sort: String = Trackers.lootSort.label)

    // Gives the display order and colour of each counted drop. Each id is a tracker key read by
    // count(), and an id ending in _LS is the lootshare twin of the same id without the suffix.
    private val LOOT = listOf(
        Counted("CHIMERA", "Chimera", ChatFormatting.LIGHT_PURPLE),
        Counted("CHIMERA_LS", "Chimera LS", ChatFormatting.LIGHT_PURPLE),
        Counted("MINOS_RELIC", "Minos Relic", ChatFormatting.DARK_PURPLE),
        Counted("DAEDALUS_STICK", "Daedalus Stick", ChatFormatting.GOLD),
        Counted("SHIMMERING_WOOL", "Shimmering Wool", ChatFormatting.LIGHT_PURPLE),
        Counted("SHIMMERING_WOOL_LS", "Shimmering Wool LS", ChatFormatting.LIGHT_PURPLE),
        Counted("MANTI_CORE", "Manti-core", ChatFormatting.LIGHT_PURPLE),
        Counted("MANTI_CORE_LS", "Manti-core LS", ChatFormatting.LIGHT_PURPLE),
        Counted("FATEFUL_STINGER", "Fateful Stinger", ChatFormatting.LIGHT_PURPLE),
        Counted("FATEFUL_STINGER_LS", "Fateful Stinger LS", ChatFormatting.LIGHT_PURPLE),
        Counted("BRAIN_FOOD", "Brain Food", ChatFormatting.LIGHT_PURPLE),
        Counted("BRAIN_FOOD_LS", "Brain Food LS", ChatFormatting.LIGHT_PURPLE),
        Counted("LOOTING_7", "Looting VII", ChatFormatting.LIGHT_PURPLE),
        Counted("LOOTING_7_LS", "Looting VII LS", ChatFormatting.LIGHT_PURPLE),
        Counted("CROWN_OF_GREED", "Crown of Greed", ChatFormatting.GOLD),
        Counted("WASHED_UP_SOUVENIR", "Washed-up Souvenir", ChatFormatting.GOLD),
        Counted("HILT_OF_REVELATIONS", "Hilt of Revelations", ChatFormatting.GOLD),
        Counted("MYTHOLOGICAL_DYE", "Mythological Dye", ChatFormatting.GOLD),
        Counted("DWARF_TURTLE_SHELMET", "Dwarf Turtle Shelmet", ChatFormatting.DARK_PURPLE),
        Counted("CROCHET_TIGER_PLUSHIE", "Crochet Tiger Plushie", ChatFormatting.DARK_PURPLE),
        Counted("ANTIQUE_REMEDIES", "Antique Remedies", ChatFormatting.DARK_PURPLE),
        Counted("CRETAN_URN", "Cretan Urn", ChatFormatting.DARK_PURPLE),
        Counted("BRAIDED_GRIFFIN_FEATHER", "Braided Griffin Feather", ChatFormatting.DARK_PURPLE),
        Counted("ENCHANTED_ANCIENT_CLAW", "Enchanted Ancient Claw", ChatFormatting.BLUE),
        Counted("ANCIENT_CLAW", "Ancient Claw", ChatFormatting.BLUE),
        Counted("ENCHANTED_GOLD", "Enchanted Gold", ChatFormatting.BLUE),
        Counted("GRIFFIN_FEATHER", "Griffin Feather", ChatFormatting.GOLD),
        Counted("MYTHOS_FRAGMENT", "Mythos Fragment", ChatFormatting.GOLD),
    )

    /** The main loot of the compact look by its short name; the lootshare count follows after a +. */
    private val MAIN_LOOT = listOf(
        "CHIMERA" to "Chim", "MINOS_RELIC" to "Relic", "DAEDALUS_STICK" to "Stick", "SHIMMERING_WOOL" to "Wool",
        "MANTI_CORE" to "Core", "FATEFUL_STINGER" to "Stinger", "BRAIN_FOOD" to "Food", "LOOTING_7" to "Looting",
    )

    // While the mayor timer runs, the lines redraw every 20 ticks so the playtime keeps moving.
    fun init() {
        initOverlays()
        // The playtime line moves on while the trackers' timers run.
        Register.onTick(20) { if (SboTimerManager.timerMayor.running) updateLines() }
    }

    // Hidden flags and custom order are kept under loot:<id>, for example loot:CHIMERA.
    private fun key(id: String) = "loot:$id"

    override fun view(): View {
        val mode = Trackers.lootTracker
        // With no tracker for the mode, for example when the mode is off, the view holds only the
        // mode label.
        val tracker = trackerOf(mode) ?: return View(modeLabel(mode), emptyList(), emptyList(), false)
        val items = tracker.items
        val inventory = isCraftingScreenOpen()
        // The two price sorts compare rows by price; every other sort compares them by amount.
        val byPrice = Trackers.lootSort == LootSort.PRICE_DESC || Trackers.lootSort == LootSort.PRICE_ASC
        val counted = LOOT.mapNotNull { c ->
            var amount = count(items, c.id)
            // With Combine LS Loot on, _LS rows vanish and their counts fold into the base row.
            // CHIMERA 3 and CHIMERA_LS 2 give one Chimera row of 5 with "(2 LS)".
            val combinedLs = Trackers.combineLootLines && c.id.endsWith("_LS")
            if (combinedLs) return@mapNotNull null
            val ls = if (Trackers.combineLootLines && LOOT.any { it.id == c.id + "_LS" }) count(items, c.id + "_LS") else 0
            amount += ls
            // The empty check runs after the fold, so a base count of 0 with 2 LS still shows.
            // Rows are dropped only when Hide Unobtained Items is on.
            if (amount == 0L && Trackers.hideUnobtainedItems) return@mapNotNull null
            val hidden = isHidden(key(c.id))
            // Hidden rows stay drawn while the crafting screen is open, so a click can bring them
            // back.
            if (hidden && !inventory) return@mapNotNull null
            // The price is looked up by the base id for the whole amount; a price of 0 leaves the
            // price column empty.
            val price = ItemPrices.getLootPrice(c.id.removeSuffix("_LS"), amount.toInt())
            Row(c.id, c.name, c.color, NumberUtil.formatNumber(amount), extra = if (ls > 0) "($ls LS)" else null,
                price = if (price > 0) NumberUtil.formatNumber(price) else null, hidden = hidden) to if (byPrice) price else amount
        }
        // Every loot row has an id, so the !! holds. The second value of each pair, price or
        // amount, is the sort key.
        val rows = sortLines(counted, lineSort(), "loot", { it.first.id!! }) { it.second }.map { it.first }
        val playtime = items.TIME
        // Playtime is in milliseconds. Below a week, the hours setting shows it as hours and
        // minutes: 5,400,000 gives 1h 30m. Longer playtimes use TimeUtil.formatTime.
        val footer = listOf(
            Row(null, "Coins", ChatFormatting.GOLD, NumberUtil.formatNumber(items.COINS)),
            Row(null, "Profit", ChatFormatting.GOLD, NumberUtil.formatNumber(profit(items))),
            Row(null, "Burrows", ChatFormatting.GRAY, NumberUtil.formatNumber(items.TOTAL_BURROWS)),
            Row(null, "Playtime", ChatFormatting.GRAY,
                if (Trackers.lootPlaytimeInHours && playtime < WEEK) "${playtime / 3_600_000}h ${playtime / 60_000 % 60}m" else TimeUtil.formatTime(playtime)),
        )
        return View(modeLabel(mode), rows, footer, inventory)
    }

    /** The price and amount sorts as line sorts; the view sorts by price or amount. */
    private fun lineSort(): Trackers.LineSort = when (Trackers.lootSort) {
        // Descending sorts map to HIGHEST and ascending sorts to LOWEST; the value compared is
        // chosen in view().
        LootSort.PRICE_DESC, LootSort.AMOUNT_DESC -> Trackers.LineSort.HIGHEST
        LootSort.PRICE_ASC, LootSort.AMOUNT_ASC -> Trackers.LineSort.LOWEST
        LootSort.CUSTOM -> Trackers.LineSort.CUSTOM
        else -> Trackers.LineSort.DEFAULT
    }

    /** The loot at the chosen prices, plus the coins unless they are excluded from the profit. */
    fun profit(items: DianaItemsData): Long =
        LOOT.sumOf { ItemPrices.getLootPrice(it.id.removeSuffix("_LS"), count(items, it.id).toInt()) } +
            if (Trackers.excludeCoinsFromProfit) 0 else items.COINS + items.SCAVENGER_COINS + items.FISH_COINS

    // Returns null when there is no tracker or the loot tracker is not compact. Each MAIN_LOOT id
    // must also be in LOOT, because first throws otherwise.
    override fun compactLines(): List<CompactLine>? {
        val items = trackerOf(Trackers.lootTracker)?.items
        if (items == null || !Trackers.isCompact(CompactTracker.LOOT)) return null
        return packed(MAIN_LOOT.mapNotNull { (id, short) ->
            lsEntry(items, LOOT.first { it.id == id }, short, key(id), LOOT.any { it.id == id + "_LS" })
        }, title = "Loot")
    }

    override fun generateLines(): List<OverlayTextLine> {
        val view = view()
        // Clicking a text line toggles its hidden flag; its tooltip id is line:<item id>.
        return listOf(OverlayTextLine("§e§lDiana Loot §7(${view.mode})")) +
            view.rows.map { row -> legacyRow(row) { toggleHidden(key(row.id!!)) }.withTooltip("line:${row.id}") } +
            view.footer.map { legacyRow(it) {} }
    }

    override fun NodeBuilder.content(view: View) = tracker("loot") {
        head("Diana Loot") { badge(view.mode, "mode", true); badge(view.sort, "sort", true) }
        // The move controls appear only with Custom sort while the crafting screen is open.
        rows(view.rows, Trackers.lootSort == LootSort.CUSTOM && view.inventory)
        separator()
        view.footer.forEach { row(it) }
        if (view.inventory) hint("Click a line to hide or show it")
    }

    override fun elementClicked(id: String) {
        // Badges are checked first, then the move controls, then row toggles; the first handler
        // that takes the click ends the dispatch.
        if (badgeClicked(id, Trackers::lootTracker, Trackers::lootSort)) return
        if (moveClicked(id, "loot", view().rows.mapNotNull { it.id }) { view().rows.mapNotNull { it.id } }) return
        rowId(id)?.let { toggleHidden(key(it)) }
    }

    /** With Combine LS Loot, a combined line's hover tells its lootshare count. */
    override fun tooltip(id: String): String? {
        // Ids that are not rows fall back to the base tooltip; rows with no _LS twin, or with
        // Combine LS Loot off, get none.
        val item = rowId(id) ?: return super.tooltip(id)
        val items = trackerOf(Trackers.lootTracker)?.items
        if (items == null || !Trackers.combineLootLines || LOOT.none { it.id == item + "_LS" }) return null
        return "LS count: ${NumberUtil.formatNumber(count(items, item + "_LS"))}"
    }

    // One week is 604,800,000 ms, the limit for the hours-and-minutes playtime.
    private const val WEEK = 7 * 86_400_000L

    /** `/sboresetsession`: asks, then starts the session tracker and its timer from zero. */
    fun askResetSession() {
        // Nothing changes until the player confirms. After that the session data is replaced and
        // saved, the session timer restarts, and both the loot and mob overlays redraw.
        ConfirmGui.confirmReset(
            "Reset the session tracker?",
            "The loot and mobs of this session start from zero."
        ) {
            // The fresh session object is saved before the timer is reset and the lines redraw, so
            // the redraw reads the zeroed counts.
            DataManager.dianaTrackerSessionData = DianaTrackerSessionData()
            DataManager.save(DataManager::dianaTrackerSessionData)
            SboTimerManager.timerSession.reset()
            updateLines()
            DianaMobs.updateLines()
            Chat.chat("§6[SBO] §aSession tracker has been reset.")
        }
    }
}
