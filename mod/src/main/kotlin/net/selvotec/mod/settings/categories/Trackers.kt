/*
 * Declares the "Trackers" settings category as a singleton: a button that opens the events menu,
 * section headings, and tracker options held in delegated properties with builder blocks for name,
 * description, range and dependencies. Kotlin runs the init blocks and property initializers in
 * source order, so each heading and button is registered between the options declared around it.
 * Most change listeners skip unchanged values and refresh the lines of the matching overlay only
 * while that tracker is not OFF. Every look-related option routes through onTrackerLookChanged,
 * and the helper functions turn the look sets and font into membership checks, CSS class strings
 * and an inline box style.
 */
package net.selvotec.mod.settings.categories

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.config.Category
import net.selvotec.mod.config.EntriesBuilder
import net.selvotec.mod.config.OffOption
import net.selvotec.mod.config.Option
import net.selvotec.mod.diana.LootshareParty
import net.selvotec.mod.guis.EventsGui
import net.selvotec.mod.overlays.Chains
import net.selvotec.mod.overlays.CrownOfAvarice
import net.selvotec.mod.overlays.DianaLoot
import net.selvotec.mod.overlays.DianaMobs
import net.selvotec.mod.overlays.DianaStats

object Trackers : Category(
        name = "Trackers",
) {

    /**
     * Used both as the opacity option's default and as the value boxStyle compares against, so the
     * inline style is left out while the opacity stays at this value.
     */
    private const val DEFAULT_BACKGROUND_OPACITY = 78

    override val description = "The loot, mob, stats and magic find trackers. You can interact with the trackers in the inventory, /sboguis moves them."

    init {
        button {
            title = "Open Events"
            text = "Open Events"
            description = "Opens the Events menu: the running Diana event, your saved trackers of previous events and the total, with details and comparisons. You can also open it with /sboevents."
            onClick {
                // Opening goes through SBOKotlin.mc.schedule, so the menu opens from that
                // scheduled task instead of inside the click callback.
                SBOKotlin.mc.schedule { EventsGui.open() }
            }
        }
    }

    init {
        sub {
            title = "Trackers"
        }
    }

    /**
     * Defaults to the current event. The listener refreshes the loot lines only when the mode
     * changes to TOTAL, EVENT or SESSION. Switching to OFF triggers no refresh here.
     */
    var lootTracker by option(TrackerMode.EVENT) {
        name = EntriesBuilder.literal("Loot Tracker")
        description = EntriesBuilder.literal("Shows your Diana loot, /sboguis to move the overlay.\n§bNOTE!: You can interact with the tracker in the inventory!!!§r\nBy clicking on a loot line you can hide/unhide it.\nHovering over some lines may display additional information.")
    }.changeListener { old, new ->
        if (old != new && new != TrackerMode.OFF) {
            DianaLoot.updateLines()
        }
    }

    var lootPlaytimeInHours by boolean(false) {
        name = EntriesBuilder.literal("Loot Playtime in Hours")
        since = "0.8.1-beta.2"
        description = EntriesBuilder.literal("Shows Diana Loot playtime in hours and minutes for durations under a week.")
        // Checks the current lootTracker value, not the old or new value of this flag, so toggling
        // it while the loot tracker is OFF causes no refresh.
        depends(::lootTracker.notOff())
    }.changeListener { old, new ->
        if (old != new && lootTracker != TrackerMode.OFF) {
            DianaLoot.updateLines()
        }
    }

    /**
     * Unlike the loot and CoA trackers, this one starts OFF, so DianaMobs is first refreshed when
     * the user picks a mode.
     */
    var mobTracker by option(TrackerMode.OFF) {
        name = EntriesBuilder.literal("Mob Tracker")
        description = EntriesBuilder.literal("Shows your Diana mob kills, /sboguis to move the overlay.\n§bNOTE!: You can interact with the tracker in the inventory!!!§r\nBy clicking on a mob line you can hide/unhide it.\nHovering over some lines may display additional information.")
    }.changeListener { old, new ->
        if (old != new && new != TrackerMode.OFF) {
            DianaMobs.updateLines()
        }
    }

    var coaTracker by option(TrackerMode.EVENT) {
        name = EntriesBuilder.literal("CoA Tracker")
        since = "0.7.2-beta.1"
        description = EntriesBuilder.literal("Shows a tracker for the Crown of Avarice. \n/sboguis to move the overlay.\n")
    }.changeListener { old, new ->
        if (old != new && new != TrackerMode.OFF) {
            CrownOfAvarice.updateLines()
        }
    }

    /**
     * Has no change listener, so toggling it triggers no refresh in this object. Its state also
     * enables hideLsStats and statsSort through their dependencies.
     */
    var statsTracker by boolean(false) {
        name = EntriesBuilder.literal("Diana Stats Tracker")
        description = EntriesBuilder.literal("Shows stats like Mobs since Inquisitor, Inquisitors since Chimera, /sboguis to move the overlay.")
    }

    var magicFindTracker by boolean(false) {
        name = EntriesBuilder.literal("Magic Find Tracker")
        description = EntriesBuilder.literal("Shows your highest magic find for sticks and chimeras (only after you dropped it once), /sboguis to move the overlay.")
    }

    init {
        sub {
            title = "Lines"
        }
    }

    var hideUnobtainedItems by boolean(true) {
        name = EntriesBuilder.literal("Hide Unobtained Items")
        // Enabled when either the mob or the loot tracker is not OFF. The listener then refreshes
        // each of those two overlays separately, skipping any that is OFF.
        dependsAny(::mobTracker.notOff(), ::lootTracker.notOff())
        description = EntriesBuilder.literal("Hides any loot or mob lines that have not been tracked yet (value is 0) to reduce clutter in the overlays.")
    }.changeListener { old, new ->
        if (old != new) {
            if (lootTracker != TrackerMode.OFF) {
                DianaLoot.updateLines()
            }
            if (mobTracker != TrackerMode.OFF) {
                DianaMobs.updateLines()
            }
        }
    }

    var combineLootLines by boolean(false) {
        name = EntriesBuilder.literal("Combine LS Loot")
        depends(::lootTracker.notOff())
        description = EntriesBuilder.literal("Combines the base item and the Loot Share (LS) variant into a single line. The individual LS count is shown on hover.")
    }.changeListener { old, new ->
        if (old != new && lootTracker != TrackerMode.OFF) {
            DianaLoot.updateLines()
        }
    }

    var hideLsStats by boolean(false) {
        name = EntriesBuilder.literal("Hide LS Stats")
        // Enabled by a non-OFF mob tracker or an enabled stats tracker. Its listener refreshes
        // DianaStats on any real change without checking either of them.
        dependsAny(::mobTracker.notOff(), ::statsTracker.on())
        description = EntriesBuilder.literal("Hides the Loot Share (LS) portion of the Diana stats lines.")
    }.changeListener { old, new ->
        if (old != new) {
            DianaStats.updateLines()
        }
    }

    var lootSort by option(LootSort.DEFAULT) {
        name = EntriesBuilder.literal("Loot Sort")
        since = "0.7.2-beta.2"
        depends(::lootTracker.notOff())
        description = EntriesBuilder.literal("Order of the loot tracker lines: the default order, by price or by amount (highest or lowest first), or your own order.\nIt can also be changed by clicking the sort badge of the tracker in the inventory. With Custom, the arrows next to each line move it up or down there (new look only).")
    }.changeListener { old, new ->
        if (old != new && lootTracker != TrackerMode.OFF) {
            DianaLoot.updateLines()
        }
    }

    /**
     * mobSort and statsSort share LineSort, while the loot tracker has its own LootSort with price
     * orders added.
     */
    var mobSort by option(LineSort.DEFAULT) {
        name = EntriesBuilder.literal("Mob Sort")
        since = "0.7.2-beta.2"
        depends(::mobTracker.notOff())
        description = EntriesBuilder.literal("Order of the mob tracker lines: the default order, by kills (most or fewest first), or your own order.\nIt can also be changed by clicking the sort badge of the tracker in the inventory. With Custom, the arrows next to each line move it up or down there (new look only).")
    }.changeListener { old, new ->
        if (old != new && mobTracker != TrackerMode.OFF) {
            DianaMobs.updateLines()
        }
    }

    var statsSort by option(LineSort.DEFAULT) {
        name = EntriesBuilder.literal("Stats Sort")
        since = "0.7.2-beta.2"
        depends(::statsTracker.on())
        description = EntriesBuilder.literal("Order of the Diana stats lines: the default order, by count (highest or lowest first), or your own order.\nIt can also be changed by clicking the sort badge of the tracker in the inventory. With Custom, the arrows next to each line move it up or down there (new look only).")
    }.changeListener { old, new ->
        if (old != new) {
            DianaStats.updateLines()
        }
    }

    init {
        sub {
            title = "Look"
        }
    }

    /**
     * A set of TrackerLook values. Each member draws its tracker as plain text lines, and isLegacy
     * only checks membership.
     */
    var legacyTrackers by options<TrackerLook> {
        name = EntriesBuilder.literal("Tracker Legacy Look")
        since = "0.7.2-beta.2"
        description = EntriesBuilder.literal("The trackers shown as Minecraft text lines like the other overlays instead of the new box. Slightly better performance: plain text is the cheapest overlay to draw every frame.")
    }.changeListener { old, new ->
        if (old != new) onTrackerLookChanged()
    }

    /**
     * Membership test against legacyTrackers, for example true for LOOT once "Loot" is selected in
     * the option.
     */
    fun isLegacy(look: TrackerLook) = look in legacyTrackers

    /**
     * Reads the private trackerBackground set, which defaults to all six looks, so every tracker
     * has a box until the user removes it.
     */
    fun hasBackground(look: TrackerLook) = look in trackerBackground

    /** The font and style of a tracker as CSS classes */
    fun lookClasses(look: TrackerLook): String = buildString {
        // Each class is appended with a leading space. Example: Inter font, MOBS removed from the
        // background and added to the outline gives " inter no-bg outline". Minecraft font with a
        // background and no outline gives an empty string.
        if (trackerFont == TrackerFont.INTER) append(" inter")
        if (!hasBackground(look)) append(" no-bg")
        if (look in trackerOutline) append(" outline")
    }

    /** The box color as inline style, only set when the opacity differs from the default */
    fun boxStyle(look: TrackerLook): String? =
        if (hasBackground(look) && trackerBackgroundOpacity != DEFAULT_BACKGROUND_OPACITY)
            "background-color: rgba(14, 14, 16, ${trackerBackgroundOpacity / 100f})"
        else null

    /**
     * Same membership pattern as isLegacy, but over the three CompactTracker values, which are
     * separate from TrackerLook.
     */
    fun isCompact(tracker: CompactTracker) = tracker in compactTrackers

    var compactTrackers by options<CompactTracker> {
        name = EntriesBuilder.literal("Tracker Compact Look")
        since = "0.7.2-beta.3"
        description = EntriesBuilder.literal("The trackers that take as little space as possible: a few lines with short names and several entries per line, only the rare mobs and the main loot, no prices or percentages. Works with the legacy and the new look. In the inventory the full tracker is shown, to hide lines and change the view or sort.\nLootshare counts are added after a +, in the stats after a /.")
    }.changeListener { old, new ->
        if (old != new) onTrackerLookChanged()
    }

    var trackerFont by option(TrackerFont.MINECRAFT) {
        name = EntriesBuilder.literal("Tracker Font")
        since = "0.7.2-beta.2"
        // The dependency holds while fewer than all six TrackerLook entries are in legacyTrackers.
        // With all six selected the size equals entries.size and the font option is disabled.
        depends(::legacyTrackers.state("not all legacy") { it.size < TrackerLook.entries.size })
        description = EntriesBuilder.literal("Font of the trackers with the new look. Minecraft has better performance (about 30% less work per frame than Inter), Inter looks smoother.")
    }.changeListener { old, new ->
        if (old != new) onTrackerLookChanged()
    }

    /**
     * Private, so other code reaches it only through hasBackground, lookClasses and boxStyle. Its
     * initial value is the full TrackerLook.entries list.
     */
    private val trackerBackground by options(TrackerLook.entries) {
        name = EntriesBuilder.literal("Tracker Background")
        since = "0.7.2-beta.2"
        depends(::legacyTrackers.state("not all legacy") { it.size < TrackerLook.entries.size })
        description = EntriesBuilder.literal("The trackers with the new look that get a dark box behind them. The others show only the text, with a shadow so it stays readable, and slightly better performance since the box isn't drawn.")
    }.changeListener { old, new ->
        if (old != new) onTrackerLookChanged()
    }

    /**
     * Limited to 10..100 and divided by 100f in boxStyle, so the alpha ranges from 0.1 to 1.0. It
     * is enabled only while at least one look keeps its background.
     */
    var trackerBackgroundOpacity by int(DEFAULT_BACKGROUND_OPACITY) {
        name = EntriesBuilder.literal("Tracker Background Opacity")
        since = "0.7.2-beta.3"
        range = 10..100
        depends(::trackerBackground.state("a tracker with background") { it.isNotEmpty() })
        description = EntriesBuilder.literal("How dark the box behind the trackers is, in percent (78 is the normal look). Lower lets more of the game through, about 30% still keeps the text readable.")
    }.changeListener { old, new ->
        if (old != new) onTrackerLookChanged()
    }

    var trackerOutline by options<TrackerLook> {
        name = EntriesBuilder.literal("Tracker Text Outline")
        since = "0.7.2-beta.3"
        // Same "not all legacy" dependency as the font and background. Members get the " outline"
        // class from lookClasses.
        depends(::legacyTrackers.state("not all legacy") { it.size < TrackerLook.entries.size })
        description = EntriesBuilder.literal("The trackers with the new look whose text gets a black outline instead of the shadow, readable on any ground even without a box. Slightly more work per frame: the text is drawn five times.")
    }.changeListener { old, new ->
        if (old != new) onTrackerLookChanged()
    }

    init {
        sub {
            title = "Prices"
        }
    }

    /**
     * Only NPC_ONLY is read here, through npcOnlyPrices. The listener refreshes the loot lines on
     * a change only while the loot tracker is not OFF.
     */
    var priceSource by option(PriceSource.MARKET) {
        name = EntriesBuilder.literal("Prices")
        since = "0.7.2-beta.2"
        description = EntriesBuilder.literal("Where the loot prices come from, hover an option for what it does.")
    }.changeListener { old, new ->
        if (old != new && lootTracker != TrackerMode.OFF) DianaLoot.updateLines()
    }

    /**
     * A derived getter, true only for PriceSource.NPC_ONLY. MARKET and NPC_ITEMS both give false.
     */
    val npcOnlyPrices: Boolean
        get() = priceSource == PriceSource.NPC_ONLY

    /**
     * Starts at SELLOFFER. Like the other price options, a change only refreshes the loot lines
     * while the loot tracker is not OFF.
     */
    var bazaarSettingDiana by option(BazaarPrice.SELLOFFER) {
        name = EntriesBuilder.literal("Bazaar Setting")
        description = EntriesBuilder.literal("Bazaar setting to set the price for loot.")
    }.changeListener { old, new ->
        if (old != new && lootTracker != TrackerMode.OFF) DianaLoot.updateLines()
    }

    var excludeCoinsFromProfit by boolean(false) {
        name = EntriesBuilder.literal("Exclude Coins from Profit")
        description = EntriesBuilder.literal("Excludes coins from the loot tracker's profit calculation when enabled, useful if using a non-1B crown since coins are consumed.")
    }.changeListener { old, new ->
        if (old != new && lootTracker != TrackerMode.OFF) DianaLoot.updateLines()
    }

    init {
        sub {
            title = "Tracking"
        }
    }

    /**
     * Limited to 15..900 seconds, with a default of 60. No change listener is attached, so no
     * overlay is refreshed when it changes.
     */
    var afkTimeout by int(60) {
        name = EntriesBuilder.literal("AFK Timeout")
        description = EntriesBuilder.literal("Pause the trackers if it is not modified for this amount of seconds. Minimum 15, maximum 900 seconds is allowed.")
        range = 15..900
    }

    /**
     * Has no listener in this object, so turning it on or off causes no refresh here.
     */
    var assumeAllLS by boolean(false) {
        name = EntriesBuilder.literal("Assume All LS")
        description = EntriesBuilder.literal("Assumes you get loot share on all Kings, Inquisitors and Manticores. This works around the LOOT SHARE! message not being always sent by the server, but might inflate your numbers if you don't actually do enough damage to these mobs for lootshare. To reduce false positives a bit (not fully!), you need to be 32 blocks nearby the rare mob when it died.")
    }

    var fourEyedFish by boolean(
        false
    ) {
        name = EntriesBuilder.literal("Four-Eyed Fish")
        description = EntriesBuilder.literal("Set if you have a Four-Eyed Fish on your griffin pet.")
    }

    var resetSessionOnGameRestart by boolean(
        false
    ) {
        name = EntriesBuilder.literal("Reset Session on Game Restart")
        description = EntriesBuilder.literal("Resets the Diana session tracker when you restart Minecraft.")
    }

    /**
     * Used by the loot, mob and CoA tracker options. Listeners compare against OFF directly, and
     * notOff() builds the dependencies of options that need a running tracker.
     */
    enum class TrackerMode(
        override val label: String,
        override val description: String = "",
    ) : Option {
        /**
         * Marked with OffOption, and the only constant given an empty description by relying on
         * the default.
         */
        @OffOption
        OFF(label = "Off"),
        TOTAL(label = "Total", "Everything you tracked, over all events."),
        EVENT(label = "Event", "The current Diana event."),
        SESSION(label = "Session", "Since you started the game, or since the last reset.");
    }

    /**
     * Both label and description are required here, unlike TrackerMode and LineSort, where the
     * description defaults to an empty string.
     */
    enum class PriceSource(
        override val label: String,
        override val description: String,
    ) : Option {
        MARKET("Bazaar & AH", "The market price of every item."),
        NPC_ITEMS("NPC for some items", "NPC prices for the pet item drops (Cretan Urn, Dwarf Turtle Shelmet, Antique Remedies, Washed Up Souvenir, Crochet Tiger Plushie) and the Hilt of Revelations, useful if you NPC sell them."),
        NPC_ONLY("NPC only (Ironman)", "Only NPC prices, items without one have no value."),
    }

    /**
     * Both labels and descriptions are shown to the user, and SELLOFFER is the default of
     * bazaarSettingDiana.
     */
    enum class BazaarPrice(
        override val label: String,
        override val description: String,
    ) : Option {
        INSTASELL("Instasell", "What you get selling to buy orders right away."),
        SELLOFFER("Sell Offer", "What you get with a sell offer.")
    }

    /** Order of a tracker's lines, Custom moves them with the arrows on the lines in the inventory */
    enum class LineSort(
        override val label: String,
        override val description: String = "",
    ) : Option {
        /**
         * The only LineSort value without a description, relying on the empty-string default.
         */
        DEFAULT("Default"),
        HIGHEST("Highest ↓", "Highest count first."),
        LOWEST("Lowest ↑", "Lowest count first."),
        CUSTOM("Custom", "Your own order, set with the arrows on the lines in the inventory."),
    }

    /** Order of the loot tracker lines, Custom moves them with the arrows on the lines in the inventory */
    enum class LootSort(
        override val label: String,
        override val description: String = "",
    ) : Option {
        /**
         * As in LineSort, DEFAULT is the one value without a description.
         */
        DEFAULT("Default"),
        PRICE_DESC("Price ↓", "Most coins first."),
        PRICE_ASC("Price ↑", "Fewest coins first."),
        AMOUNT_DESC("Amount ↓", "Most dropped first."),
        AMOUNT_ASC("Amount ↑", "Fewest dropped first."),
        CUSTOM("Custom", "Your own order, set with the arrows on the lines in the inventory."),
    }

    /** The trackers the compact look can be turned on for */
    enum class CompactTracker(override val label: String) : Option {
        LOOT("Loot"),
        MOBS("Mobs"),
        STATS("Stats"),
    }

    /**
     * Six entries. Several options compare their selection size with entries.size, so adding an
     * entry changes when "not all legacy" holds. It also grows the default of trackerBackground.
     */
    enum class TrackerLook(override val label: String) : Option {
        LOOT("Loot"),
        MOBS("Mobs"),
        STATS("Stats"),
        COA("CoA"),
        CHAINS("Chains"),
        LOOTSHARE("Lootshare"),
    }

    /** The font of the trackers, Minecraft costs about 30% less work per frame */
    enum class TrackerFont(override val label: String) : Option {
        /**
         * trackerFont defaults to MINECRAFT, and only INTER adds a class in lookClasses.
         */
        MINECRAFT("Minecraft"),
        INTER("Inter"),
    }

    /** Rebuilds the look of every tracker overlay after a setting changed */
    fun onTrackerLookChanged() {
        // Called by the listeners of the legacy, compact, font, background, opacity and outline
        // options. The six calls cover the six overlays matching the TrackerLook entries,
        // including Chains and LootshareParty, which have no tracker-mode option here.
        DianaLoot.onLookChanged()
        DianaMobs.onLookChanged()
        DianaStats.onLookChanged()
        CrownOfAvarice.onLookChanged()
        Chains.onLookChanged()
        LootshareParty.onLookChanged()
    }

}
