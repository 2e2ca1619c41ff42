/*
 * Tracks the coins a Crown of Avarice helmet has consumed and shows them, with earned and profit
 * rates, in either a node-based overlay or a legacy text overlay. A per-tick handler watches the
 * helmet slot, the tracker mode and the Alpha status. When one changes, it reads the coin count
 * from the helmet lore, adds any rise over a stored baseline to the total, event and session
 * trackers, and marks the display dirty. Rebuilds happen only in refresh, on the tick, and are
 * skipped when the newly built View equals the one already shown. Chat commands reset session or
 * event coins or pick the primary CoA, and item prices are reloaded on a 36000-tick register.
 */
package net.selvotec.mod.overlays

import net.minecraft.ChatFormatting
import net.minecraft.world.item.ItemStack
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.item
import net.selvotec.guilib.core.dsl.span
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.config.nextOption
import net.selvotec.mod.diana.DianaState
import net.selvotec.mod.guis.ConfirmGui
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.diana.DianaTracker
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.guis.GuiCloseEvent
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.game.ItemPrices
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.game.isCrownOfAvarice
import net.selvotec.mod.utils.math.NumberUtil
import net.selvotec.mod.utils.overlay.CHAT_SCREEN_FILTER
import net.selvotec.mod.utils.overlay.CRAFTING_PLAYER_INVENTORY_FILTER
import net.selvotec.mod.utils.overlay.GuiLibOverlay
import net.selvotec.mod.utils.overlay.Overlay
import net.selvotec.mod.utils.overlay.OverlayTextLine
import net.selvotec.mod.utils.overlay.isCraftingScreenOpen
import net.selvotec.mod.utils.overlay.mustHaveSpade
import net.selvotec.mod.utils.overlay.onlyInHub
import net.selvotec.mod.utils.render.RenderUtils2D
import net.selvotec.mod.utils.time.TimeUtil

object CrownOfAvarice {
    /**
     * Coin count at which a CoA counts as maxed; it is the divisor for the percent, the profit and
     * the maxed-in estimate.
     */
    private const val MAX_COINS = 1_000_000_000L
    /**
     * Minimum advance of tracked coaTime, in milliseconds, before the tick handler marks the rates
     * for a redraw.
     */
    private const val RATE_REFRESH_MS = 5_000L
    private val PROFIT_TOOLTIP =
        "${ChatFormatting.GOLD}Profit is calculated by taking the difference between the price of a clean CoA and a maxed CoA\n" +
            "${ChatFormatting.GOLD}multiplied by the number of coins earned and divided by 1b (the amount of coins needed to max a CoA)."
    private const val OVERLAY_NAME = "Diana Crown Of Avarice"

    /**
     * Shown only when the tracker is not OFF and the CoA look is not legacy, in the hub, with a
     * spade, and with a primary CoA set; the legacy overlay below has the same checks with the
     * legacy test inverted, so at most one of the two shows.
     */
    private val overlay: GuiLibOverlay =
            GuiLibOverlay(
                OVERLAY_NAME, 10f, 10f,
                allowedScreens = listOf(CRAFTING_PLAYER_INVENTORY_FILTER, CHAT_SCREEN_FILTER),
                stylesheets = listOf("sbo:ui/coa/coa.css"),
            ).setCondition { Trackers.coaTracker != Trackers.TrackerMode.OFF && !Trackers.isLegacy(Trackers.TrackerLook.COA) }
                .onlyInHub().mustHaveSpade().setExtraCondition { !primaryCoaUuid.isNullOrEmpty() }

    private val legacyOverlay: Overlay =
            Overlay(
                OVERLAY_NAME, 10f, 10f,
                allowedScreens = listOf(CRAFTING_PLAYER_INVENTORY_FILTER, CHAT_SCREEN_FILTER),
            ).setCondition { Trackers.coaTracker != Trackers.TrackerMode.OFF && Trackers.isLegacy(Trackers.TrackerLook.COA) }
                .onlyInHub().mustHaveSpade().setExtraCondition { !primaryCoaUuid.isNullOrEmpty() }

    /**
     * Legacy-look counterpart of the clickable mode span; legacyLines inserts it only while the
     * inventory is open.
     */
    private val changeView = OverlayUtils.createClickableTextLine("§eChange View", "§e§nChange View", onClick = {
        Trackers.coaTracker = Trackers.coaTracker.nextOption()
        updateLines()
    })

    /**
     * Bazaar/AH prices from ItemPrices; getProfit reloads them when either is zero or negative.
     */
    private var maxCOAPrice = 0L
    private var cleanCOAPrice = 0L
    var helmet: ItemStack? = null
    private var icon: ItemStack? = null
    /**
     * UUID of the CoA whose coins are tracked; while it is null or empty both overlays stay
     * hidden.
     */
    var primaryCoaUuid: String? = null

    /**
     * -1 means the worn helmet is not the primary CoA, is not a CoA, or tracking is blocked on
     * Alpha; otherwise it is the last coin count read from the lore.
     */
    private var cachedCoaCoins = -1L
    /**
     * Compared by identity in the tick handler, so a new stack object counts as a change even when
     * its contents are equal.
     */
    private var lastHelmet: ItemStack? = null
    private var lastTrackerOn = false
    private var lastAlphaBlocked = false
    private var lastRateTime = 0L
    /**
     * Set by updateLines and cleared by refresh, which lets many updates in one tick collapse into
     * a single rebuild.
     */
    private var dirty = true

    private var lookChanged = false
    /**
     * Last rendered View; setting it to null forces the next refresh to redraw even if nothing
     * else changed.
     */
    private var shownView: View? = null

    /**
     * A data class, so equality compares every field and refresh can skip a rebuild when nothing
     * visible changed.
     */
    private data class View(
        val icon: ItemStack?,
        val mode: String,
        val lookClasses: String,
        val boxStyle: String?,
        val fillWidth: String,
        val percent: String,
        val maxed: Boolean,
        val coins: String,
        val earned: String,
        val earnedPerHour: String,
        val profit: String,
        val profitPerHour: String,
        val maxedIn: String,
        val notEquipped: Boolean,
        val alpha: Boolean,
        val inventory: Boolean,
        val lookNotice: Boolean,
    )

    fun init() {
        overlay.init()
        legacyOverlay.init()
        overlay.setLabel("Crown of Avarice", "CoA")
        legacyOverlay.setLabel("Crown of Avarice", "CoA")
        // The MODE span advances the tracker; only clickable in the inventory preview.
        overlay.onClick(".coa-mode") { Trackers.coaTracker = Trackers.coaTracker.nextOption(); updateLines() }
        overlay.tooltip { id -> if (id == "profit") PROFIT_TOOLTIP else null }
        updateLines()
        updateCoaPrice()

        /**
         * Prices change slowly, so they are refreshed only on this long interval, or on demand
         * from getProfit.
         */
        Register.onTick(36000) { updateCoaPrice() }

        // Every tick in the hub with a spade: react to helmet / tracker / alpha changes,
        // refresh the rates every 5s of tracked time and rebuild the lines when dirty.
        Register.onTick(1) {
            if (World.isInHub() && DianaState.hasSpade) {
                // Slot 39 is the head armour slot of the player inventory.
                val newHelmet = SBOKotlin.mc.player?.inventory?.getItem(39)
                val trackerOn = getTracker() != null
                val blocked = getAlphaBlocked()
                if (newHelmet !== lastHelmet || trackerOn != lastTrackerOn || blocked != lastAlphaBlocked) {
                    lastHelmet = newHelmet
                    lastTrackerOn = trackerOn
                    lastAlphaBlocked = blocked
                    onHelmetChanged(newHelmet) // rebuild cache / re-seed baselines / swap icon
                }
                val coaTime = getTracker()?.items?.coaTime ?: 0L
                // A drop in coaTime, for example from 15000 to 0 after a reset or a mode switch,
                // also triggers a redraw; otherwise the redraw waits until 5000 ms more have been
                // tracked.
                if (coaTime < lastRateTime || coaTime - lastRateTime >= RATE_REFRESH_MS) {
                    lastRateTime = coaTime
                    updateLines()
                }
                if (dirty) refresh()
            }
        }

        Register.command("sboresetcoasession") {
            ConfirmGui.confirmReset(
                "Reset the CoA session tracker?",
                "The Crown of Avarice coins and time of this session start from zero.",
            ) {
                // Only the coins and the timer are cleared; CURRENT_COA_START_COINS is kept, so
                // later gains are counted from the current lore value.
                resetCoa(DataManager.dianaTrackerSessionData, SboTimerManager.timerCoaSession)
                DataManager.save(DataManager::dianaTrackerSessionData)
                Chat.chat("§6[SBO] §aCoA session tracker has been reset.")
            }
        }

        Register.command("sboresetcoaevent") {
            ConfirmGui.confirmReset(
                "Reset the CoA event tracker?",
                "The Crown of Avarice coins and time of this Diana event start from zero.",
            ) {
                resetCoa(DataManager.dianaTrackerMayorData, SboTimerManager.timerCoaMayor)
                DataManager.save(DataManager::dianaTrackerMayorData)
                Chat.chat("§6[SBO] §aCoA event tracker has been reset.")
            }
        }

        /**
         * The checks run in order (helmet present, helmet is a CoA, tracker on, not
         * Alpha-blocked), and each failure stops with a chat message before anything is stored.
         */
        Register.command("sbosetprimarycoa") {
            helmet = SBOKotlin.mc.player?.inventory?.getItem(39)

            if (helmet == null) {
                Chat.chat("§6[SBO] §cFailed to detect your helmet")
                return@command
            }

            if (!isCrownOfAvarice(helmet)) {
                Chat.chat("§6[SBO] §cYour helmet is not a Crown of Avarice")
                return@command
            }

            if (getTracker() == null) {
                Chat.chat("§6[SBO] §cPlease enable your CoA tracker (Settings -> Trackers -> CoA Tracker) first")
                return@command
            }

            if (getAlphaBlocked()) {
                Chat.chat("§6[SBO] §cThe CoA tracker only tracks on the Alpha Network with Debug -> Separate Alpha Data on")
                return@command
            }

            // The checks above have already returned when helmet is null or not a CoA.
            val uuid = ItemLookup(helmet!!).uuid
            DataManager.dianaStatsData.currentCoaUuid = uuid
            primaryCoaUuid = uuid

            // Re-seeds the baseline of all three trackers with the current lore coins, so only
            // coins consumed after switching are counted.
            val startCoins = getCurrentCoins(helmet)
            cachedCoaCoins = startCoins
            for (data in listOf(
                DataManager.dianaTrackerTotalData,
                DataManager.dianaTrackerMayorData,
                DataManager.dianaTrackerSessionData,
            )) {
                data.items.CURRENT_COA_START_COINS = startCoins
            }

            Chat.chat("§6[SBO] §aYour primary CoA has been set to this CoA")
            updateLines()
        }
    }

    /**
     * OFF, or any mode not listed, gives null; this stops baseline updates and makes the rate and
     * total getters return 0.
     */
    private fun getTracker(): DianaTracker? = when (Trackers.coaTracker) {
        Trackers.TrackerMode.TOTAL -> DataManager.dianaTrackerTotalData
        Trackers.TrackerMode.EVENT -> DataManager.dianaTrackerMayorData
        Trackers.TrackerMode.SESSION -> DataManager.dianaTrackerSessionData
        else -> null
    }

    // True on the Alpha network unless separate Alpha data is active.
    private fun getAlphaBlocked() = HypixelModApi.isAlpha && !DataManager.alphaActive

    private fun onHelmetChanged(current: ItemStack?) {
        helmet = current
        val itemLookup = if (isCrownOfAvarice(helmet)) ItemLookup(helmet!!) else null
        // The icon is refreshed only while the node overlay's condition holds, and it is copied so
        // that later changes to the live stack do not alter it.
        if (overlay.checkCondition()) {
            if (itemLookup != null && (icon == null || !isSameItemSameComponents(icon!!, helmet!!))) {
                icon = helmet!!.copy()
            }
        }

        // On Alpha, reset the displayed values instead of tracking against a baseline.
        if (getAlphaBlocked()) {
            // Returning here skips the baseline step, so coins gained while blocked are never
            // added to any tracker.
            cachedCoaCoins = -1
            updateLines()
            return
        }

        // Prefer the saved primary CoA UUID and only fall back to the equipped CoA.
        if (primaryCoaUuid == null && DataManager.dianaStatsData.currentCoaUuid.isNotEmpty()) {
            // Restores the saved primary UUID on the first helmet change after startup.
            primaryCoaUuid = DataManager.dianaStatsData.currentCoaUuid
        }
        // Auto-selects a primary only when none is saved, a CoA is worn and a tracker is on; its
        // baselines are seeded just as the command does.
        if (primaryCoaUuid == null && itemLookup != null && getTracker() != null) {
            primaryCoaUuid = itemLookup.uuid
            DataManager.dianaStatsData.currentCoaUuid = itemLookup.uuid
            val startCoins = getCurrentCoins(helmet)
            for (data in listOf(
                DataManager.dianaTrackerTotalData,
                DataManager.dianaTrackerMayorData,
                DataManager.dianaTrackerSessionData,
            )) {
                data.items.CURRENT_COA_START_COINS = startCoins
            }
            Chat.chat("§6[SBO] §aYour worn CoA was automatically set as your primary CoA. It's used to track your coins and profit/h.")
            Chat.chat("§6[SBO] §7Wearing a different CoA? Use §e/sbosetprimarycoa §7to switch.")
        }

        // Only the primary CoA supplies a live coin count; any other helmet leaves the value at
        // -1.
        cachedCoaCoins = if (itemLookup != null && itemLookup.uuid == primaryCoaUuid) getCurrentCoins(
            helmet,
        ) else -1L

        // Per tracker, a negative baseline is first seeded without adding anything. Example:
        // baseline 400,000,000 and lore 412,500,000 add 12,500,000 to COA_COINS and move the
        // baseline; a lower lore value only moves the baseline. onCoaGained runs once for each
        // tracker that gained.
        if (getTracker() != null && cachedCoaCoins != -1L) {
            for (data in listOf(
                DataManager.dianaTrackerTotalData,
                DataManager.dianaTrackerMayorData,
                DataManager.dianaTrackerSessionData,
            )) {
                if (data.items.CURRENT_COA_START_COINS < 0L) {
                    data.items.CURRENT_COA_START_COINS = cachedCoaCoins
                    continue
                }
                val gained = cachedCoaCoins - data.items.CURRENT_COA_START_COINS
                if (gained > 0L) {
                    data.items.COA_COINS += gained
                    SboTimerManager.onCoaGained()
                    data.items.CURRENT_COA_START_COINS = cachedCoaCoins
                } else if (gained < 0L) {
                    data.items.CURRENT_COA_START_COINS = cachedCoaCoins
                }
            }
        }

        updateLines()
    }

    /**
     * Tries the cheap identity and component-map equality checks before the library comparison.
     */
    private fun isSameItemSameComponents(previous: ItemStack, current: ItemStack): Boolean {
        if (previous === current) return true
        if (previous.components == current.components) return true
        return ItemStack.isSameItemSameComponents(previous, current)
    }

    /**
     * Sets dirty so the cleared coins appear on the next tick.
     */
    private fun resetCoa(data: DianaTracker, timer: SboTimerManager.SBOTimer) {
        timer.reset()
        data.items.COA_COINS = 0
        updateLines()
    }

    fun updateLines() {
        // Just mark dirty; the tick handler refreshes at most once per tick.
        dirty = true
    }

    private fun refresh() {
        dirty = false
        if (lookChanged) {
            lookChanged = false
            // Positions are reloaded because the two looks may lay out differently.
            overlay.loadPosition()
            legacyOverlay.loadPosition()
            shownView = null // a look change is a structural rebuild
        }

        val view = currentView()
        // Most ticks end here, because the View is rebuilt every time but usually equals the one
        // shown.
        if (view == shownView) return
        shownView = view

        // Only the overlay for the active look receives new content.
        if (Trackers.isLegacy(Trackers.TrackerLook.COA)) legacyOverlay.setLines(legacyLines(view))
        else overlay.setContent { content(view) }
    }

    // a rebuild, not a live patch, so it rides the dirty path
    fun onLookChanged() {
        // Sets a flag that refresh turns into a position reload and a forced redraw.
        lookChanged = true
        updateLines()
    }

    private fun currentView(): View {
        val coins = shownCoins()
        // Tenths of a percent, rounded; held below 100.0 until the CoA is actually maxed.
        val value = if (coins >= 0) {
            ((coins.coerceAtMost(MAX_COINS) * 1000L + MAX_COINS / 2) / MAX_COINS)
                .let { if (coins < MAX_COINS) it.coerceAtMost(999L) else it }
        } else 0L
        // Example: 123,456,789 coins give (123,456,789,000 + 500,000,000) / 1e9 = 123, so "12.3";
        // 999,600,000 would round to 1000 but is held at 999, so "99.9". Capping at MAX_COINS
        // first keeps the product within Long.
        val percent = "${value / 10}.${value % 10}"

        // fillWidth stays "0.0" when coins are unknown (-1), while the percent and coins fields
        // show "-".
        return View(
            icon = icon,
            mode = TextUtil.toTitleCase(Trackers.coaTracker.name),
            lookClasses = Trackers.lookClasses(Trackers.TrackerLook.COA),
            boxStyle = Trackers.boxStyle(Trackers.TrackerLook.COA),
            fillWidth = percent,
            percent = if (coins >= 0) "$percent%" else "-",
            maxed = coins >= MAX_COINS,
            coins = if (coins >= 0) NumberUtil.formatNumber(coins) else "-",
            earned = NumberUtil.formatNumber(getTotalCoins()),
            earnedPerHour = "${NumberUtil.formatNumber(getCoinsPerHour())}/h",
            profit = NumberUtil.formatNumber(getProfit()),
            profitPerHour = "${NumberUtil.formatNumber(getProfitPerHour())}/h",
            maxedIn = maxedInText(coins),
            notEquipped = cachedCoaCoins == -1L,
            alpha = getAlphaBlocked(),
            inventory = isCraftingScreenOpen(),
            lookNotice = DianaOverlay.showLookNotice(),
        )
    }

    private fun legacyLines(view: View): List<OverlayTextLine> {
        // The mouse position is divided by the GUI scale to turn window pixels into GUI
        // coordinates for the tooltip.
        val profit = OverlayTextLine("§7 - §aProfit: §b${view.profit} §7[§b${view.profitPerHour}§7]").onHover { drawContext, textRenderer ->
            val scaleFactor = SBOKotlin.mc.window.guiScale.toDouble()
            val mouseX = SBOKotlin.mc.mouseHandler.xpos() / scaleFactor
            val mouseY = SBOKotlin.mc.mouseHandler.ypos() / scaleFactor
            RenderUtils2D.drawHoveringString(drawContext, PROFIT_TOOLTIP, mouseX, mouseY, textRenderer)
        }
        val list = mutableListOf(
            OverlayTextLine("§e§lCrown Of Avarice §7(§e${view.mode}§7)"),
            OverlayTextLine("§7 - §aCoins: §b${view.coins} §7/ 1B §8(${view.percent})"),
            OverlayTextLine("§7 - §aEarned: §b${view.earned} §7[§b${view.earnedPerHour}§7]"),
            profit,
            OverlayTextLine("§7 - §aMaxed In: §b${view.maxedIn}"),
        )
        // The Alpha warning takes precedence over the not-equipped warning; at most one of them is
        // added.
        if (view.alpha) list.add(OverlayTextLine("§7 - §cNot tracked on Alpha (Separate Alpha Data off)"))
        else if (view.notEquipped) list.add(OverlayTextLine("§7 - §cPrimary CoA not equipped"))
        // Placed at index 0 so the clickable line sits above the title.
        if (view.inventory) list.add(0, changeView)
        return list
    }

    /**
     * The "coa-mode clickable" class is what the onClick selector in init matches, and the
     * "profit" id is what the tooltip callback matches.
     */
    private fun NodeBuilder.content(view: View) {
        div("coa${view.lookClasses}", style = view.boxStyle) {
            div("coa-head") {
                view.icon?.let { item(it, "coa-icon") }
                span("coa-title") { +"Crown of Avarice" }
                span(if (view.inventory) "coa-mode clickable" else "coa-mode") { +view.mode }
            }
            div("coa-progress") {
                div(if (view.maxed) "coa-bar maxed" else "coa-bar") {
                    div("coa-fill", style = "width: ${view.fillWidth}%")
                }
                span("coa-percent") { +view.percent }
            }
            row("Coins", view.coins, "/ 1B")
            row("Earned", view.earned, view.earnedPerHour)
            row("Profit", view.profit, view.profitPerHour, valueClass = "profit", id = "profit")
            row("Maxed in", view.maxedIn)
            when {
                view.alpha -> div("coa-warn") { +"Not tracked on Alpha (Separate Alpha Data off)" }
                view.notEquipped -> div("coa-warn") { +"Primary CoA not equipped" }
            }
            if (view.inventory) div("coa-hint") { +"Click the view to change it" }

            if (view.lookNotice) lookNotice("coa")
        }
    }

    /**
     * Builds one labelled row; the extra span is left out when extra is null.
     */
    private fun NodeBuilder.row(label: String, value: String, extra: String? = null, valueClass: String? = null, id: String? = null) {
        div("coa-row", id = id) {
            span("coa-label") { +label }
            span(if (valueClass != null) "coa-value $valueClass" else "coa-value") { +value }
            extra?.let { span("coa-extra") { +it } }
        }
    }

    /**
     * When the primary CoA is not worn, the tracker's stored baseline (the last known count) is
     * shown instead; with no tracker this gives -1.
     */
    private fun shownCoins(): Long = when {
        cachedCoaCoins != -1L -> cachedCoaCoins
        else -> getTracker()?.items?.CURRENT_COA_START_COINS ?: -1L
    }

    /**
     * With no coins per hour the division gives Infinity and "-" is shown. Example: 500,000,000
     * left at 25,000,000/h gives 20 h, formatted from 72,000,000 ms.
     */
    private fun maxedInText(coins: Long): String = when {
        coins >= MAX_COINS -> "Maxed!"
        else -> maxedIn(coins).let { if (it.isFinite()) TimeUtil.formatTime((it * 3600000).toLong()) else "-" }
    }

    /**
     * Profit spread over the tracked coaTime; 0 when no time has been tracked yet.
     */
    fun getProfitPerHour(): Double {
        val coaTime = getTracker()?.items?.coaTime ?: 0L
        val hours = coaTime / 3600000.0
        if (hours <= 0) return 0.0
        return getProfit() / hours
    }

    /**
     * Example: clean 300M and maxed 800M give 500M per CoA; with 100M coins earned the profit is
     * 500M × 100M / 1e9 = 50M.
     */
    fun getProfit(): Double {
        if (cleanCOAPrice <= 0 || maxCOAPrice <= 0) updateCoaPrice()
        val profitPerCOA = maxCOAPrice - cleanCOAPrice
        val totalCoins = getTotalCoins()
        return profitPerCOA * totalCoins / MAX_COINS.toDouble()
    }

    /**
     * Coins added by the baseline step in onHelmetChanged for the active tracker.
     */
    private fun getTotalCoins(): Long = getTracker()?.items?.COA_COINS ?: 0L

    private fun maxedIn(coins: Long) =
        (MAX_COINS - coins.coerceAtLeast(0L)) / getCoinsPerHour()

    /**
     * Returns -1 when the item is not a CoA, and 0 when it is a CoA but no parsable "Coins
     * Consumed: " lore line exists; "Coins Consumed: 12,345,678" parses to 12345678.
     */
    private fun getCurrentCoins(item: ItemStack? = null): Long {
        val currentHelmet = item ?: helmet
        if (!isCrownOfAvarice(currentHelmet)) return -1

        return ItemLookup(currentHelmet!!).cleanLoreList.firstOrNull { it.contains("Coins Consumed: ") }?.split(": ")?.lastOrNull()?.replace(",", "")?.toLongOrNull() ?: 0
    }

    /**
     * Example: 50,000,000 coins over a coaTime of 7,200,000 ms (2 h) give 25,000,000 per hour.
     */
    private fun getCoinsPerHour(): Double {
        val milliseconds = getTracker()?.items?.coaTime ?: 0L
        if (milliseconds <= 0) return 0.0
        return getTotalCoins() / (milliseconds / (1000.0 * 60.0 * 60.0))
    }

    private fun updateCoaPrice() {
        // Both prices are read on every call, so a failed lookup leaves a non-positive value and
        // getProfit will try again.
        cleanCOAPrice = ItemPrices.getItemPrice("CROWN_OF_AVARICE")
        maxCOAPrice = ItemPrices.getItemPrice("CROWN_OF_AVARICE_MAXED")
    }

    /**
     * Opening or closing the inventory flips the inventory flag in the View, so the click hint and
     * mode link appear or disappear.
     */
    fun onGuiClose(event: GuiCloseEvent) {
        if (CRAFTING_PLAYER_INVENTORY_FILTER(event.screen)) updateLines()
    }

    fun onGuiOpen(event: GuiOpenEvent) {
        if (CRAFTING_PLAYER_INVENTORY_FILTER(event.screen)) updateLines()
    }
}
