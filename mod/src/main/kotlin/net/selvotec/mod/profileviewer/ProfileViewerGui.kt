/*
 * Builds and drives the SkyBlock profile viewer window, where one stateful component keeps the
 * searched name, the viewing mode, the loaded profile, the party list and the item-tab paging as
 * states. Commands and the party info listener write the singleton's fields. The component reads
 * them when it creates its states, and again once a second. Effects load the categories, then the
 * profile for the current name, then the item stacks and, in party mode, the members' profiles,
 * and each async answer lands in those states. The NodeBuilder helpers render the header, profile
 * bar, overview tiles, item slots with pagers and loading views, and the category stat lists.
 * Favorites are mirrored into the party finder config and saved on every change.
 */
package net.selvotec.mod.profileviewer

import java.util.Locale
import kotlin.Pair
import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.EffectScope
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.ComponentScope
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.State
import net.selvotec.guilib.core.dsl.aside
import net.selvotec.guilib.core.dsl.b
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.classNames
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.h2
import net.selvotec.guilib.core.dsl.header
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.input
import net.selvotec.guilib.core.dsl.item
import net.selvotec.guilib.core.dsl.main
import net.selvotec.guilib.core.dsl.p
import net.selvotec.guilib.core.dsl.playerHead
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.guilib.core.dsl.segmented
import net.selvotec.guilib.core.dsl.sortableList
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.tabs
import net.selvotec.guilib.core.dsl.tooltip
import net.selvotec.guilib.core.event.MouseEvent
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.guis.look.UiScale
import net.selvotec.mod.guis.look.useSboScale
import net.selvotec.mod.guis.look.useSboTheme
import net.selvotec.mod.partyfinder.PartyCategories
import net.selvotec.mod.partyfinder.PartyFinderManager
import net.selvotec.mod.partyfinder.ProblemText
import net.selvotec.mod.partyfinder.api.CategoriesData
import net.selvotec.mod.partyfinder.api.CategoryDef
import net.selvotec.mod.partyfinder.api.GeneralStats
import net.selvotec.mod.partyfinder.api.Networth
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.TrackingData
import net.selvotec.mod.partyfinder.api.TrackingSource
import net.selvotec.mod.partyfinder.gui.PartyFinderGui
import net.selvotec.mod.partyfinder.gui.Piece
import net.selvotec.mod.partyfinder.gui.StatItems
import net.selvotec.mod.partyfinder.gui.StatView
import net.selvotec.mod.partyfinder.gui.ago
import net.selvotec.mod.partyfinder.gui.pieces
import net.selvotec.mod.partyfinder.gui.statItem
import net.selvotec.mod.partyfinder.gui.statLabel
import net.selvotec.mod.partyfinder.gui.supporterLogo
import net.selvotec.mod.partyfinder.gui.teamTag
import net.selvotec.mod.partyfinder.gui.uuidOf
import net.selvotec.mod.settings.categories.Themes
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.partyfinder.FavoritePlayer
import net.selvotec.mod.utils.data.configs.partyfinder.PartyFinderConfigState
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.math.NumberUtil
import net.selvotec.mod.utils.time.TimeUtil

/**
 * The profile viewer screen. `/sbopv` (with `/spv`, `/sboprofileviewer`,
 * `/sbocheck` and `/sboc`) opens it for a player or the party;
 * `/sbocheckparty` and `/sbocp` open it for the party.
 */
object ProfileViewerGui {
    /**
     * The stylesheets handed to GuiLib.open together with the component in open.
     */
    private val STYLES = listOf(
        "sbo:ui/partyfinder/partyfinder.css",
        "sbo:ui/profileviewer/profileviewer.css",
        "sbo:ui/themes/themes.css",
    )

    /**
     * Opened in the browser by the Support entry at the bottom of the sidebar.
     */
    private const val KOFI_URL = "https://ko-fi.example/mod-author"

    /**
     * Skill names in display order; each is lower-cased to find its level in the general stats and
     * to form stat ids such as farmingLevel.
     */
    private val SKILLS = listOf(
        "Farming", "Mining", "Combat", "Foraging", "Fishing", "Enchanting",
        "Alchemy", "Taming", "Carpentry", "Hunting", "Runecrafting", "Social",
    )

    // Stats that belong to the general box rather than to a category.
    private val GENERAL_STATS: Set<String> = setOf(
        "sbLevel", "ironman", "magicalPower", "dianaRank",
    ) + SKILLS.map { "${it.lowercase()}Level" }

    // A stat that is left out when the stat it maps to is shown.
    private val SHOWN_BY: Map<String, String> = mapOf(
        "kuudraCompletions" to "kuudraCompletionsAll",
    )

    /**
     * Sets per wardrobe or equipment page: setPageBody draws nine sets side by side with four
     * pieces each.
     */
    private const val SETS_PAGE = 9
    /**
     * Loadouts listed per page in the loadouts tab; also the paging unit in itemsBoxBody and
     * loadoutsList.
     */
    private const val LOADOUTS_PAGE = 5
    /**
     * Slots per grid page, five rows of nine; also the number of ender chest slots that make up
     * one ender chest page.
     */
    private const val CONTAINER_PAGE = 45
    /**
     * Fixed count of ender chest preview cells; pages past the unlocked ones are drawn locked.
     */
    private const val ENDER_CHEST_PAGES = 9
    private const val BACKPACK_CONTAINER_PAGE = 18
    /**
     * Cells the pager may fill with page numbers and gaps, not counting the arrows and the close
     * button; see shownPages.
     */
    private const val PAGER_CELLS = 8
    /**
     * Hover delay before a storage preview tooltip appears.
     */
    private const val PREVIEW_DELAY_MS = 100L

    /**
     * Item tabs whose stacks also come from items.stored(); choosing one of them widens the set of
     * stacks the loading overlay waits for.
     */
    private val STORED_TABS = setOf("storage", "pets", "accessories")

    // The loading overlay fills its cells in a fixed shuffled order.
    private const val LOADING_CELLS = 64
    /**
     * How long the finished loading overlay stays up after the last stack is built, before the
     * items replace it.
     */
    private const val LOADING_DONE_MS = 450L
    /**
     * The fixed seed gives the same fill order every time; each entry is the rank at which the
     * cell at that position fills.
     */
    private val LOADING_ORDER = (0 until LOADING_CELLS).shuffled(Random(7))

    /**
     * Item tab ids with their titles, in display order; the id also picks the tab icon items:<id>
     * and the branch taken in itemsBoxBody.
     */
    private val ITEM_TABS = listOf(
        "inventory" to "Inventory",
        "wardrobe" to "Wardrobe",
        "equipment" to "Equipment",
        "loadouts" to "Loadouts",
        "storage" to "Storage",
        "pets" to "Pets",
        "accessories" to "Accessory Bag",
    )

    private const val PROFILE_INFO =
        "The SkyBlock profile the player has selected right now, all " +
            "stats come from it."
    private const val NETWORTH_INFO =
        "What everything on this profile is worth together: items, pets " +
            "and the coins in purse and bank. It is calculated with " +
            "SkyHelper Networth, which other mods use too, so the " +
            "numbers are comparable."

    private const val NETWORTH_NOTE = "The museum is not counted."
    /**
     * Suffix of the single-API tag, as in Skills API off.
     */
    private const val API_OFF = "API off"
    /**
     * Names for API ids in the API-off tag and tooltip; an id not listed is shown as it is.
     */
    private val API_LABELS = mapOf(
        "inventory" to "Inventory",
        "skills" to "Skills",
        "banking" to "Banking",
        "collection" to "Collections",
        "vault" to "Personal Bank and Vault",
        "museum" to "Museum",
    )

    /**
     * Names for networth part ids in the networth tooltip; ids not listed fall back to a
     * title-cased form built in networthInfo.
     */
    private val NETWORTH_PARTS = mapOf(
        "purse" to "Purse",
        "bank" to "Bank",
        "inventory" to "Inventory",
        "armor" to "Armor",
        "equipment" to "Equipment",
        "wardrobe" to "Wardrobe",
        "enderchest" to "Ender Chest",
        "storage" to "Backpacks",
        "accessories" to "Accessory Bag",
        "pets" to "Pets",
        "personal_vault" to "Personal Vault",
        "sacks" to "Sacks",
        "sacks_bag" to "Sack of Sacks",
        "fishing_bag" to "Fishing Bag",
        "potion_bag" to "Potion Bag",
        "quiver" to "Quiver",
        "candy_inventory" to "Candy Bag",
        "carnival_mask_inventory" to "Carnival Masks",
        "essence" to "Essence",
        "museum" to "Museum",
        "farming_toolkit" to "Farming Toolkit",
        "hunting_toolkit" to "Hunting Toolkit",
    )

    private const val SKILL_AVERAGE_INFO =
        "The average level of Farming, Mining, Combat, Foraging, Fishing, " +
            "Enchanting, Alchemy, Taming, Carpentry and Hunting. Progress " +
            "towards the next level counts too, so halfway to level 51 " +
            "counts as 50.5. Runecrafting and Social are left out."

    /**
     * Set by open just before the window opens, and read only when the component creates its name
     * and mode states.
     */
    private var startName: String? = null
    private var startParty = false

    // The last category that was open and the last search, restored on reopening.
    private var lastCategory: String? = null
    /**
     * Also the initial text of the search box, so reopening shows the last searched name.
     */
    private var lastSearch = ""

    // The party members last reported by the party info listener.
    @Volatile
    private var partyUuids: List<String> = emptyList()

    @Volatile
    private var inParty = false

    /**
     * The single component type handed to GuiLib.open; its body is appContent.
     */
    private val App: ComponentType<Unit> = component("ProfileViewer") { appContent() }

    fun open(name: String? = null, party: Boolean = false) {
        // Outside SkyBlock only a toast is shown, and the window does not open.
        if (!World.isInSkyblock()) {
            SBOKotlin.toast(
                Component.literal("SBO").withStyle(ChatFormatting.GOLD),
                Component.literal("Join Skyblock before opening Profile Viewer!").withStyle(ChatFormatting.RED),
            )
            return
        }
        // appContent reads these fields when it creates its states, so they must be set before
        // GuiLib.open.
        startName = name
        startParty = party
        // A null name keeps the previous search text instead of clearing it.
        if (name != null) {
            lastSearch = name
        }
        GuiLib.open(App, STYLES, "SBO Profile Viewer")
    }

    fun register() {
        // Main command with its aliases: the argument is a player name or party, partyPlayerNames
        // is passed as the argument provider and openFromCommand as the action.
        Register.command(
            "sbopv",
            arrayOf("spv", "sboprofileviewer", "sbocheck", "sboc"),
            "player|party",
            ::partyPlayerNames,
            ::openFromCommand,
        )
        Register.command("sbocheckparty", arrayOf("sbocheckp", "sbocp"), onCommand = ::openParty)
        // Answer to the party info request, sent for example by modeChanged. Member ids are stored
        // without dashes, so they compare equal to ownUuid and to the ids matched in showParty.
        HypixelModApi.onPartyInfo { isInParty, _, members ->
            inParty = isInParty
            partyUuids = members.map { it.toString().replace("-", "") }
        }
    }

    /**
     * Own name, falling back to the account name when Player.name is null.
     */
    private fun ownName(): String = Player.name ?: Player.accountName()

    /**
     * Dashes are removed so the own uuid matches the dash-less party member ids.
     */
    private fun ownUuid(): String = Player.UUIDString.replace("-", "")

    // The type of the party the player is queued for, if they are in the queue.
    private fun queuedType(): String? =
        PartyFinderManager.queuedParty?.takeIf { PartyFinderManager.inQueue }?.partyType

    /**
     * The queued party type wins over the remembered category; the hidden check runs on that
     * result, then the first listed category, and diana when no categories exist yet. Example:
     * queued for a hidden type with lastCategory slayer gives the first category, not slayer,
     * because the hidden check comes after choosing between the two.
     */
    private fun startCategory(data: CategoriesData?): String =
        (queuedType() ?: lastCategory)?.takeIf { it !in ViewerLayout.HIDDEN_CATEGORIES }
            ?: data?.categories?.firstOrNull()?.id
            ?: "diana"

    /** A faded tag naming which APIs were off. The tip says which data is
     *  old and since when. */
    private fun NodeBuilder.apiOffTag(profile: ViewedProfile, now: Long) {
        // No tag at all while every API is on.
        if (profile.apisOff.isEmpty()) return
        // One API is named, e.g. [skills] gives Skills API off; two or more give a count such as 2
        // APIs off.
        val label = if (profile.apisOff.size == 1) {
            val first = API_LABELS[profile.apisOff[0]] ?: profile.apisOff[0]
            "$first $API_OFF"
        } else {
            "${profile.apisOff.size} APIs off"
        }
        // The first lambda builds the tip's body, and the last one the faded tag it is anchored
        // on.
        tooltip(
            { apiOffTooltip(profile, now) },
            "bottom",
            className = "pf-tip",
        ) { apiOffLabel(label) }
    }

    /**
     * Tooltip body: a heading, then one line per API in apisOff order.
     */
    private fun NodeBuilder.apiOffInfo(profile: ViewedProfile, now: Long) {
        div("pf-tip-title") { apiOffHeading() }
        profile.apisOff.forEach { api ->
            div("pf-tip-text") { apiOffLine(api, profile, now) }
        }
    }

    /**
     * Builds the explanation for one API. oldAt is the time of the older data still shown, and
     * null means there is none. Example: skills with older data reads Skill levels are from plus
     * the ago text, and without it the No older data form. The vault text ignores oldAt.
     */
    private fun apiOffText(api: String, oldAt: Long?, now: Long): String {
        // age stays null when there is no older data, which selects the second wording in each
        // branch.
        val age = oldAt?.let { "from ${ago(it, now)}" }
        return when (api) {
            "inventory" -> if (age != null) "Items and the stats from them are $age." else "No older data, so items, the stats from them and most of the networth can't be seen."
            "skills" -> if (age != null) "Skill levels are $age." else "No older data, so skill levels can't be seen."
            "banking" -> if (age != null) "The shared bank is $age, in the networth too." else "No older data, so the shared bank is missing, in the networth too."
            "vault" -> "No older data, so the networth is missing the personal vault."
            else -> if (age != null) "Data is $age." else "No older data."
        }
    }

    /**
     * Wraps profileBarContent in its container; favorite and both callbacks come from pageContent.
     */
    private fun NodeBuilder.profileBar(
        profile: ViewedProfile?,
        name: String,
        loading: Boolean,
        now: Long,
        favorite: Boolean,
        onStar: () -> Unit,
        onRefresh: () -> Unit,
    ) {
        div("pv-profile") { profileBarContent(profile, now, name, favorite, onStar, loading, onRefresh) }
    }

    private fun NodeBuilder.generalBox(profile: ViewedProfile, data: CategoriesData?) {
        div("pv-general-box") { generalBoxContent(profile, data) }
    }

    /** How many of the item stacks for the shown tab are built so far. */
    private class ItemsLoad(val built: Int, val total: Int) {
        /**
         * True once every needed stack is built or failed, and also true when total is zero.
         */
        val done: Boolean
            get() = built >= total

        /**
         * Integer percent rounded down, e.g. 3 of 8 built gives 37; an empty load counts as 100.
         */
        val percent: Int
            get() = if (total == 0) 100 else built * 100 / total
    }

    /** The body of the viewer window component. */
    private fun ComponentScope.appContent() {
        // The party finder config supplies favorites, scale, theme, font and the body-class
        // toggles.
        val config = DataManager.partyFinderConfigState
        // Starts from the categories PartyCategories already holds, if any, so the profile effect
        // can run on the first pass.
        val dataState = useState(PartyCategories.data)
        val data by dataState
        // startParty and startName only seed these states; open sets them again before each
        // opening.
        val modeState = useState(if (startParty) "party" else "player")
        val mode by modeState
        val nameState = useState(startName ?: ownName())
        val name by nameState
        val queryState = useState(lastSearch)
        // Taken from the data present at creation; later choices are copied into lastCategory by
        // rememberCategory.
        val categoryState = useState(startCategory(data))
        val category by categoryState
        val tabState = useState("stats")
        // Either missing or all, the filter of the Diana upgrades list.
        val upgradesShownState = useState("missing")
        val itemsShownState = useState("inventory")
        val itemsShown by itemsShownState
        // Zero-based page of the current item tab, reset to 0 on name changes and tab switches.
        val setPageState = useState(0)
        // Key of the opened storage container, such as ec:2 or bp:5, or null for the storage
        // overview.
        val storageOpenState = useState<String?>(null)
        // Seeded from the cache so a player seen before shows at once while the fresh load runs.
        val profileState = useState(ProfileViewerApi.cached(name))
        val profile by profileState
        val loadingState = useState(false)
        val errorState = useState<String?>(null)
        // Bumped by every search and refresh, so the profile effect reruns even when the name is
        // the same.
        val reloadState = useState(0)
        val reload by reloadState
        // One-shot flag: loadProfile reads and clears it, so only the load right after a refresh
        // click skips the cache.
        val refreshState = useState(false)
        val membersState = useState(partyUuids)
        var members by membersState
        val hasPartyState = useState(inParty)
        var hasParty by hasPartyState
        // Copy of the stored favorites; changes go through saveFavorites, which writes both the
        // state and the config.
        val favoritesState = useState(config.viewerFavorites.toList())
        val partyState = useState<List<ViewedProfile>?>(null)
        val partyErrorState = useState<String?>(null)
        // Each finished stack sets a new value here, so the component is built again and the count
        // of built stacks below is taken afresh.
        val stacksBuiltState = useState(0)
        // Current time, advanced by the interval, for the Updated ago text and the refresh wait.
        val now = useState(TimeUtil.currentTimeMillis())
        useSboScale(UiScale.own(config.uiScale))
        val theme = useSboTheme("profileviewer", config.theme, config.ownFont)
        useBodyClass("pf-hypixel", theme.hypixelColors)
        useBodyClass("pf-recomb", config.recombobulated)
        useBodyClass("pf-marks", theme.marks)
        // Loads the categories; a failed load only sets the error state that mainContent shows.
        useEffect { loadCategories(dataState, errorState) }
        // Once a second: clock for the "ago" labels and the current party state.
        useInterval(1000L) {
            now.set(TimeUtil.currentTimeMillis())
            // Copying the volatile fields into state makes party changes reach the effect keys of
            // loadParty.
            members = partyUuids
            hasParty = inParty
        }
        // Remembers each chosen category for the next opening.
        useEffect(category) { rememberCategory(categoryState) }
        // Keys are: categories present, the name, and the reload counter. The load waits for
        // categories, and a search or refresh bumps reload to run it again.
        useEffect(data != null, name, reload) {
            loadProfile(dataState, nameState, refreshState, loadingState, errorState, profileState)
        }
        // Only show a loaded profile while it still belongs to the searched name.
        val shown = profile?.takeIf { it.name.equals(name, ignoreCase = true) }
        // Starts building display stacks whenever the shown player's item set changes.
        useEffect(shown?.items) { buildStacks(shown, stacksBuiltState) }
        // The load is tracked per pair of item set and whether stored tabs count, so moving from
        // Inventory to Storage starts a new load for the extra stacks.
        val loadKey = shown?.items?.let { it to STORED_TABS.contains(itemsShown) }
        // Stacks the overlay waits for: all items, plus the stored ones for the storage, pets and
        // accessories tabs.
        val needed = loadKey?.let { (items, stored) ->
            if (stored) items.all() + items.stored() else items.all()
        } ?: emptyList()
        // A failed stack counts as finished, so one bad item cannot keep the overlay up.
        val built = needed.count { it.built != null || it.failed }
        // Key that was seen while still building; set by trackItemsLoad.
        val loadingForState = useState<Pair<PlayerItems, Boolean>?>(null)
        val loadingFor by loadingForState
        // Key whose finishing delay has passed; set by the timeout in trackItemsLoad.
        val loadedForState = useState<Pair<PlayerItems, Boolean>?>(null)
        val loadedFor by loadedForState
        // Reruns when the key changes or when building crosses into complete.
        useEffect(loadKey, built == needed.size) {
            trackItemsLoad(loadKey, built, needed, loadingForState, loadedForState)
        }
        // The overlay shows while a key is building, and after that until its delay passes, but
        // only if it was seen building. Example: a key whose stacks were all built before it was
        // first seen has loadingFor different from it, so no overlay; a key that was building
        // keeps the overlay in its done state for the delay. An itemsLoading theme of off turns
        // the overlay off.
        val itemsLoad = if (loadKey != null && Themes.itemsLoading != "off") {
            if (built >= needed.size && (loadingFor != loadKey || loadedFor == loadKey)) null
            else ItemsLoad(built, needed.size)
        } else null
        // A new player starts on page one with storage closed.
        useEffect(name) { resetStorage(setPageState, storageOpenState) }
        useEffect(mode) { modeChanged(modeState) }
        // Reruns when the mode, the member list or the categories change, so a new party answer
        // reloads the cards.
        useEffect(mode, members, data != null) {
            loadParty(modeState, dataState, membersState, partyState, partyErrorState)
        }
        // Null until categories load or when the chosen id is not among them; mainContent shows a
        // message then.
        val categoryDef = data?.categories?.firstOrNull { it.id == category }
        useEffect(shown?.uuid, shown?.name) { syncFavorite(shown, favoritesState, config) }
        div("pf-window pv-window") {
            appWindow(
                modeState, queryState, nameState, profileState, reloadState, favoritesState, config,
                hasPartyState, membersState, partyErrorState, partyState, shown, now, loadingState,
                refreshState, itemsLoad, dataState, itemsShownState, setPageState, storageOpenState,
                categoryState, tabState, categoryDef, errorState, upgradesShownState
            )
        }
    }

    /** The profile bar: head, name, tags and the data age with the refresh button. */
    private fun NodeBuilder.profileBarContent(
        profile: ViewedProfile?,
        now: Long,
        name: String,
        favorite: Boolean,
        onStar: () -> Unit,
        loading: Boolean,
        onRefresh: () -> Unit
    ) {
        // Until a profile matching the name is loaded, only the searched name is shown.
        if (profile == null) {
            b("pv-name") { +name }
            return
        }
        playerHead(uuidOf(profile.uuid), "pv-head")
        b("pv-name") { +profile.name }
        // The star is the party finder's icon; onStar toggles the favorite.
        with(PartyFinderGui) { starIcon(favorite, onStar) }
        teamTag(profile.uuid)
        supporterLogo(profile.uuid)
        profile.profile?.let {
            span("pf-tag", title = "The SkyBlock profile the player has selected right now, all stats come from it.") {
                +it
            }
        }
        if (profile.ironman) {
            span("pf-tag", title = "This profile is an Ironman profile") {
                +"Ironman"
            }
        }
        apiOffTag(profile, now)
        div("pf-spacer")
        // Remaining time before another refresh is allowed; while it is above zero the countdown
        // is shown and the button is disabled.
        val wait = profile.refreshWaitMillis()
        div("pv-age") {
            profile.dataAt?.let {
                span(title = "When SBO last loaded this player's data from Hypixel") {
                    +"Updated ${ago(it, now)}"
                }
            }
            if (wait > 0L) {
                span("pv-wait") {
                    +minutesSeconds(wait)
                }
            }
            // Disabled while waiting or while a load runs; the loading class marks a load in
            // progress.
            button(
                classNames("pf-icon-button", "loading" to loading),
                title = if (wait > 0L) "You can load this player again in ${minutesSeconds(wait)}"
                else "Load the newest data from Hypixel",
                disabled = wait > 0L || loading,
                onClick = { onRefresh() }
            ) {
                img("sbo:ui/partyfinder/refresh.svg", "pf-icon")
            }
        }
    }

    private fun NodeBuilder.apiOffTooltip(profile: ViewedProfile, now: Long) {
        apiOffInfo(profile, now)
    }

    private fun NodeBuilder.apiOffLabel(label: String) {
        span("pf-tag api-off") {
            +label
        }
    }

    private fun NodeBuilder.apiOffHeading() {
        b {
            +"API settings the player turned off"
        }
    }

    /** One line of the API-off tooltip: the API's name and since when it is off. */
    private fun NodeBuilder.apiOffLine(api: String, profile: ViewedProfile, now: Long) {
        b {
            +"${API_LABELS[api] ?: api} API: "
        }
        +apiOffText(api, profile.oldData[api], now)
    }

    private fun NodeBuilder.generalBoxContent(profile: ViewedProfile, data: CategoriesData?) {
        profileOverview(profile)
    }

    /**
     * Sidebar entry for one category. Choosing any category other than diana sets the tab back to
     * stats, since only diana offers the Upgrades tab.
     */
    private fun NodeBuilder.categoryItem(cat: CategoryDef, queued: String?, category: State<String>, tab: State<String>) {
        div(classNames("pf-side-item", "pf-type-${cat.id}", "active" to (cat.id == category.value)), id = cat.id, onClick = { category.value = cat.id; if (cat.id != "diana") tab.value = "stats" }) {
            span("pf-side-label") { +cat.label }
            // Star marks the category the player's party is listed in
            if (cat.id == queued) img("sbo:ui/partyfinder/star-filled.svg", "pf-icon pf-star on", title = "Your party is listed here")
        }
    }

    /**
     * Category list in the scroll area with the support entry below it; hidden categories are left
     * out, as in startCategory.
     */
    private fun NodeBuilder.sidebar(data: State<CategoriesData?>, category: State<String>, tab: State<String>) {
        scroll("pf-side-scroll guilib-autohide") {
            div("pf-side-title") { sideTitle() }
            // Read on each build, so the star follows the current queue state.
            val queued = queuedType()
            data.value?.categories?.filter { it.id !in ViewerLayout.HIDDEN_CATEGORIES }?.forEach { categoryItem(it, queued, category, tab) }
        }
        div("pf-side-item pf-support", title = "Opens Ko-fi in your browser. Donations help keep SBO running.", onClick = { SBOKotlin.openInBrowser(KOFI_URL) }) { img("sbo:ui/partyfinder/heart.svg", "pf-icon pf-heart"); span("pf-side-label") { +"Support SBO" } }
    }

    /**
     * Upgrades need the upgrades tab, the diana category and tracking data; any other mix falls
     * back to the stat list, so a left-over upgrades tab shows stats for a player without
     * tracking.
     */
    private fun NodeBuilder.statsPortion(shown: ViewedProfile, categoryDef: CategoryDef, tab: State<String>, upgradesShown: State<String>) {
        val tracking = shown.tracking

        if (tab.value == "upgrades" && categoryDef.id == "diana" && tracking != null) {
            upgrades(tracking, upgradesShown.value == "all") { upgradesShown.value = it }
        } else {
            statsList(shown, categoryDef)
        }
    }

    /**
     * Pill tabs switching between the stat list and the Diana upgrades.
     */
    private fun NodeBuilder.tabsToolbar(selectedTab: State<String>) {
        tabs(selectedTab.value, { selectedTab.value = it }, "pills", "pv-tabs") {
            tab("stats", "Stats")
            tab("upgrades", "Upgrades")
        }
    }

    /**
     * The tabs are offered only for diana with tracking, the same test statsPortion makes.
     */
    private fun NodeBuilder.profileToolbarContent(shown: ViewedProfile, tab: State<String>, categoryDef: CategoryDef) {
        h2("pf-heading pf-type-${categoryDef.id}") { +categoryDef.label }
        if (categoryDef.id == "diana" && shown.tracking != null) {
            tabsToolbar(tab)
        }
    }

    /**
     * Precedence: a categories error, then waiting for categories, then a profile error, then
     * waiting for the profile; stats are drawn only with both a category and a profile. Example:
     * categories loaded but a failed profile load gives the profile error.
     */
    private fun NodeBuilder.mainContent(categoryDef: CategoryDef?, shown: ViewedProfile?, error: State<String?>, tab: State<String>, upgradesShown: State<String>) {
        if (categoryDef == null && error.value != null) message(error.value!!)
        else if (categoryDef == null) message("Loading categories...")
        else if (shown == null && error.value != null) message(error.value!!)
        else if (shown == null) message("Loading stats...")
        else {
            div("pf-toolbar pv-toolbar") { profileToolbarContent(shown, tab, categoryDef) }
            scroll("pv-scroll guilib-autohide") {
                statsPortion(shown, categoryDef, tab, upgradesShown)
            }
        }
    }

    /**
     * Sidebar on the left, the main stats area beside it.
     */
    private fun NodeBuilder.bodyContent(
        data: State<CategoriesData?>,
        category: State<String>,
        tab: State<String>,
        categoryDef: CategoryDef?,
        shown: ViewedProfile?,
        error: State<String?>,
        upgradesShown: State<String>
    ) {
        aside("pf-sidebar") {
            sidebar(data, category, tab)
        }
        main("pf-main") {
            mainContent(categoryDef, shown, error, tab, upgradesShown)
        }
    }

    /**
     * Player-mode page: the profile bar, then overview and items once a profile is shown, then the
     * category body.
     */
    private fun NodeBuilder.pageContent(
        shown: ViewedProfile?,
        now: State<Long>,
        favorites: State<List<FavoritePlayer>>,
        name: State<String>,
        loading: State<Boolean>,
        config: PartyFinderConfigState,
        refresh: State<Boolean>,
        reload: State<Int>,
        itemsLoad: ItemsLoad?,
        data: State<CategoriesData?>,
        itemsShown: State<String>,
        setPage: State<Int>,
        storageOpen: State<String?>,
        category: State<String>,
        tab: State<String>,
        categoryDef: CategoryDef?,
        error: State<String?>,
        upgradesShown: State<String>
    ) {
        // Favorites are matched by uuid, so a renamed player stays a favorite.
        val isFavorite = if (shown != null) favorites.value.any { it.uuid == shown.uuid } else false
        // The refresh callback sets the one-shot flag before bumping reload, so the effect this
        // triggers finds the flag and goes to Hypixel.
        profileBar(
            shown, name.value, loading.value,
            now.value, isFavorite,
            { shown?.let { toggleFavorite(favorites, config, it) } },
            { refresh.value = true; reload.value = reload.value + 1 }
        )
        if (shown != null) {
            div("pv-top") {
                itemsPortion(
                    shown,
                    itemsLoad,
                    data,
                    itemsShown,
                    setPage,
                    storageOpen
                )
            }
        }
        div("pf-body") {
            bodyContent(
                data,
                category,
                tab,
                categoryDef,
                shown,
                error,
                upgradesShown
            )
        }
    }

    /**
     * Window body: the header always, then one of the favorites list, the party view or the player
     * page, picked by mode.
     */
    private fun NodeBuilder.appWindow(
        mode: State<String>,
        query: State<String>,
        name: State<String>,
        profile: State<ViewedProfile?>,
        reload: State<Int>,
        favorites: State<List<FavoritePlayer>>,
        config: PartyFinderConfigState,
        hasParty: State<Boolean>,
        members: State<List<String>>,
        partyError: State<String?>,
        party: State<List<ViewedProfile>?>,
        shown: ViewedProfile?,
        now: State<Long>,
        loading: State<Boolean>,
        refresh: State<Boolean>,
        itemsLoad: ItemsLoad?,
        data: State<CategoriesData?>,
        itemsShown: State<String>,
        setPage: State<Int>,
        storageOpen: State<String?>,
        category: State<String>,
        tab: State<String>,
        categoryDef: CategoryDef?,
        error: State<String?>,
        upgradesShown: State<String>
    ) {
        header("pf-header") { headerBar(mode, query, name, profile, reload) }
        if (mode.value == "favorites") {
            main("pf-main pv-party-main") {
                favoritesView(favorites, config, name, profile, mode, query, reload)
            }
            return
        }
        if (mode.value == "party") {
            main("pf-main pv-party-main") {
                partyView(hasParty, members, partyError, party, name, profile, mode, query, reload)
            }
            return
        }
        div("pv-page") {
            pageContent(
                shown,
                now,
                favorites,
                name,
                loading,
                config,
                refresh,
                reload,
                itemsLoad,
                data,
                itemsShown,
                setPage,
                storageOpen,
                category,
                tab,
                categoryDef,
                error,
                upgradesShown
            )
        }
    }

    /** Fetches the viewed player: the cached copy first unless a Hypixel refresh was asked for, then the API. */
    private fun EffectScope.loadProfile(
        dataState: State<CategoriesData?>,
        nameState: State<String>,
        refreshState: State<Boolean>,
        loadingState: State<Boolean>,
        errorState: State<String?>,
        profileState: State<ViewedProfile?>
) {
        // Nothing loads until the categories exist; the effect reruns when they arrive.
        if (dataState.get() == null) return
        val wanted = nameState.get()
        // The flag is consumed at once, so a rerun for any other reason uses the cache again.
        val fromHypixel = refreshState.get()
        refreshState.set(false)
        loadingState.set(true)
        errorState.set(null)

        // Without a refresh, a cached copy shows at once; the request below still runs and
        // replaces it.
        if (!fromHypixel) ProfileViewerApi.cached(wanted)?.let { profileState.set(it) }
        // Both callbacks check that the name is still the requested one, so an answer for an
        // earlier search never overwrites a newer one or clears its loading state.
        ProfileViewerApi.player(wanted, fromHypixel, onError = { error ->
            if (nameState.get() == wanted) {
                errorState.set(ProblemText.error(error))
                loadingState.set(false)
            }
        }) { profile ->
            if (nameState.get() == wanted) {
                profileState.set(profile)
                loadingState.set(false)
            }
        }
    }

    /** Prepares the display stacks of the shown player's items, counting each one built. */
    private fun EffectScope.buildStacks(shown: ViewedProfile?, stacksBuiltState: State<Int>
) {
        // A profile without items leaves nothing to build.
        val items = shown?.items ?: return
        // The callback runs for each finished stack and bumps the counter state.
        DisplayItemStacks.prepare(items.all(), items.stored()) {
            stacksBuiltState.set(stacksBuiltState.get() + 1)
        }
    }

    /** Detects completion of a load key: stays "loading" until every stack of that key is built. */
    private fun EffectScope.trackItemsLoad(
        loadKey: Pair<PlayerItems, Boolean>?,
        built: Int,
        needed: List<DisplayItem>,
        loadingForState: State<Pair<PlayerItems, Boolean>?>,
        loadedForState: State<Pair<PlayerItems, Boolean>?>
) {
        if (loadKey == null) return
        // While building, the key is remembered as loading. Once complete, the delay starts only
        // if this key was seen building, so a key that was complete from the start never shows the
        // overlay.
        when {
            built < needed.size -> loadingForState.set(loadKey)

            // All built: reveal after a short delay.
            loadingForState.get() == loadKey ->
                setTimeout(LOADING_DONE_MS) { loadedForState.set(loadKey) }
        }
    }

    /** Back to page 1 and closes any open chest. */
    private fun EffectScope.resetStorage(setPageState: State<Int>, storageOpenState: State<String?>
) {
        setPageState.set(0)
        storageOpenState.set(null)
    }

    /** Party mode: ask the server who is in our party. */
    private fun EffectScope.modeChanged(modeState: State<String>
) {
        // Only on Hypixel: the answer arrives through the onPartyInfo listener from register,
        // reaches membersState on the next interval tick, and that change reruns loadParty.
        if (modeState.get() == "party" && HypixelModApi.isOnHypixel()) HypixelModApi.sendPartyInfoPacket()
    }

    /** Loads every party member except us. */
    private fun EffectScope.loadParty(
        modeState: State<String>,
        dataState: State<CategoriesData?>,
        membersState: State<List<String>>,
        partyState: State<List<ViewedProfile>?>,
        partyErrorState: State<String?>
) {
        // Party loading needs party mode and the categories.
        if (modeState.get() != "party" || dataState.get() == null) return
        // A member list under two counts as no party, the same test partyView makes.
        if (membersState.get().size < 2) return
        // Clearing first makes partyView show the loading notice until the new answer.
        partyState.set(null)
        partyErrorState.set(null)

        val own = ownUuid()
        val others = membersState.get().filter { it != own }
        // The own profile is fetched first by name; on success or failure the others follow, with
        // a null own profile on failure so showParty leaves it out.
        ProfileViewerApi.player(ownName(), false, true, onError = {
            loadOthers(others, partyErrorState, membersState, own, partyState, null)
        }) { loadOthers(others, partyErrorState, membersState, own, partyState, it) }
    }

    /** Renames a favorite in storage when its UUID is seen under a different name (name changes). */
    private fun EffectScope.syncFavorite(
        shown: ViewedProfile?,
        favoritesState: State<List<FavoritePlayer>>,
        config: PartyFinderConfigState
) {
        val player = shown ?: return
        // Writes only when some favorite has this uuid under another name; the map keeps the order
        // and renames just the matching entries.
        if (favoritesState.get().any { it.uuid == player.uuid && it.name != player.name }) saveFavorites(config, favoritesState, favoritesState.get().map {
            if (it.uuid == player.uuid) it.copy(name = player.name) else it
        })
    }

    /** Header: title, mode tabs, the search box + Search button, and the close button. */
    private fun NodeBuilder.headerBar(
        modeState: State<String>,
        queryState: State<String>,
        nameState: State<String>,
        profileState: State<ViewedProfile?>,
        reloadState: State<Int>
) {
        span("pf-title") {
            +"Profile Viewer"
        }
        // Mode tabs; switching sets modeState directly, which reruns modeChanged and loadParty.
        tabs(modeState.get(), { modeState.set(it) }, className = "pf-nav") {
            tab("favorites", "Favorites")
            tab("player", "Player")
            tab("party", "Party")
        }
        div("pf-spacer")
        div("pv-searchbox") {
            // Typing only updates the query state, capped at 16 characters; the search runs on
            // Enter or the Search button.
            input(
                "pv-search",
                placeholder = "Type a name and press Enter to see their stats",
                type = "text",
                value = queryState.get(),
                label = "Player",
                maxLength = 16,
                onChange = { queryState.set(it.value) },
                onKeyDown = { event ->
                    if (event.key == "Enter") show(nameState, profileState, modeState, queryState, reloadState, queryState.get())
                },
            )
            button("pv-search-button", onClick = {
                show(nameState, profileState, modeState, queryState, reloadState, queryState.get())
            }) {
                +"Search"
            }
        }
        button("pf-close", title = "Close", onClick = { GuiLib.close() }) {
            img("sbo:ui/partyfinder/close.svg", "pf-close-icon")
        }
    }

    private fun NodeBuilder.favoritesView(
        favoritesState: State<List<FavoritePlayer>>,
        config: PartyFinderConfigState,
        nameState: State<String>,
        profileState: State<ViewedProfile?>,
        modeState: State<String>,
        queryState: State<String>,
        reloadState: State<Int>
) {
        // Clicking opens the player, dragging saves the new order, and the star removes every
        // favorite with that uuid.
        favoriteList(favoritesState.get(), { show(nameState, profileState, modeState, queryState, reloadState, it) }, { value -> saveFavorites(config, favoritesState, value) }) { removed ->
            val kept = favoritesState.get().filter { it.uuid != removed.uuid }
            saveFavorites(config, favoritesState, kept)
        }
    }

    /** Party mode body: the "no party" notice, a loading notice, an error, or the member grid. */
    private fun NodeBuilder.partyView(
        hasPartyState: State<Boolean>,
        membersState: State<List<String>>,
        partyErrorState: State<String?>,
        partyState: State<List<ViewedProfile>?>,
        nameState: State<String>,
        profileState: State<ViewedProfile?>,
        modeState: State<String>,
        queryState: State<String>,
        reloadState: State<Int>
) {
        // No reported party or a member list under two shows the notice before the error or
        // loading state is checked.
        if (!hasPartyState.get() || membersState.get().size < 2) {
            message("You are not in a party. Join one and the members show up here.")
        } else when {
            partyErrorState.get() != null -> message(partyErrorState.get() !!)
            partyState.get() == null -> message("Loading party members...")

            else ->
                partyGrid(partyState.get()!!) {
                    show(nameState, profileState, modeState, queryState, reloadState, it)
                }
        }
    }

    /** The player-mode detail view: stat box + items box. */
    private fun NodeBuilder.itemsPortion(
        shown: ViewedProfile,
        itemsLoad: ItemsLoad?,
        dataState: State<CategoriesData?>,
        itemsShownState: State<String>,
        setPageState: State<Int>,
        storageOpenState: State<String?>
) {
        generalBox(shown, dataState.get())

        // Switching item tabs goes back to page one and closes an opened container.
        itemsBox(
            shown.items,
            itemsShownState.get(),
            setPageState.get(),
            storageOpenState.get(),
            itemsLoad,
            onShownChange = {
                itemsShownState.set(it)
                setPageState.set(0)
                storageOpenState.set(null)
            },
            onStorageOpen = { storageOpenState.set(it) },
            onPageChange = { setPageState.set(it) })
    }

    private fun NodeBuilder.sideTitle() {
        +"Categories"
    }

    /**
     * Reads dianaRank from the profile's stats as a number string, e.g. content 1234.0 becomes
     * #1,234; zero, negative, missing or unparseable values give no data.
     */
    private fun dianaRank(profile: ViewedProfile): List<Piece> {
        val rank = (profile.anyStat("dianaRank") as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong()
        return listOf(
            if (rank != null && rank > 0L) Piece("#" + String.format(Locale.US, "%,d", rank))
            else Piece("no data")
        )
    }

    /**
     * Formats a plain number through the shared stat formatting by wrapping it as a JSON
     * primitive; null is passed on as null.
     */
    private fun numberPieces(statId: String, value: Number?): List<Piece> =
        StatView.valuePieces(statId, value?.let { JsonPrimitive(it) })

    /**
     * Two decimals in US format, e.g. 50.456 becomes 50.46; a missing average shows its reason
     * through missingPiece.
     */
    private fun skillAverage(profile: ViewedProfile): List<Piece> {
        val piece = profile.skillAverage?.let { Piece(String.format(Locale.US, "%.2f", it)) }
            ?: missingPiece(profile, "skills")
        return listOf(piece)
    }

    /**
     * API off when the given API is in apisOff, else no data.
     */
    private fun missingPiece(profile: ViewedProfile, api: String): Piece =
        Piece(if (profile.apisOff.contains(api)) "API off" else "no data")

    /**
     * Below 1000 the exact value is shown through number, e.g. 512.0 gives 512; larger values go
     * through NumberUtil.formatNumber. Known values are styled gold.
     */
    private fun coinsPiece(value: Double?): Piece {
        if (value == null) return Piece("no data")
        return Piece(if (value < 1000.0) number(value) else NumberUtil.formatNumber(value), "gold")
    }

    /**
     * Whole values drop the decimals and others keep one: 7.0 gives 7 and 7.5 gives 7.5.
     */
    private fun number(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString()
        else String.format(Locale.US, "%.1f", value)

    /**
     * Whole seconds, rounded down: 125000 ms gives 2m 5s, 45000 gives 45s and 999 gives 0s.
     */
    private fun minutesSeconds(ms: Long): String {
        val seconds = ms / 1000
        return if (seconds >= 60L) "${seconds / 60}m ${seconds % 60}s" else "${seconds}s"
    }

    private fun NodeBuilder.message(text: String) {
        div("pf-message") { text(text) }
    }

    /** Fetches the other party members' profiles and shows them after the viewer's own. */
    private fun loadOthers(others: List<String>, partyErrorDelegate: State<String?>, membersDelegate: State<List<String>>, own: String, partyDelegate: State<List<ViewedProfile>?>, ownProfile: ViewedProfile?) {
        // On failure only the party error is set, and the current party list is left as it was.
        ProfileViewerApi.party(others,
            { error: PfError -> showPartyError(partyErrorDelegate, error) },
            { loaded: List<ViewedProfile> -> showParty(membersDelegate, own, ownProfile, partyDelegate, loaded) })
    }

    /**
     * The state and the config both get the list; the config gets its own mutable copy and is
     * saved on every change.
     */
    private fun saveFavorites(config: PartyFinderConfigState, favoritesDelegate: State<List<FavoritePlayer>>, favs: List<FavoritePlayer>) {
        favoritesDelegate.value = favs
        config.viewerFavorites = favs.toMutableList()
        config.save()
    }

    /**
     * Adds the player at the end, or removes every favorite with the same uuid.
     */
    private fun toggleFavorite(favoritesDelegate: State<List<FavoritePlayer>>, config: PartyFinderConfigState, profile: ViewedProfile) {
        val isFav = favoritesDelegate.value.any { it.uuid == profile.uuid }
        val updated = if (isFav) favoritesDelegate.value.filter { it.uuid != profile.uuid }
                      else favoritesDelegate.value + FavoritePlayer(profile.uuid, profile.name)
        saveFavorites(config, favoritesDelegate, updated)
    }

    /**
     * Shared entry for opening a player from the search, favorites or party cards. Input is
     * trimmed, and a blank name is ignored.
     */
    private fun show(nameDelegate: State<String>, profileDelegate: State<ViewedProfile?>, modeDelegate: State<String>, queryDelegate: State<String>, reloadDelegate: State<Int>, playerName: String) {
        val name = playerName.trim()
        if (name.isEmpty()) return
        // A different player: swap in the cached profile (if any) so the previous one isn't shown
        if (!name.equals(nameDelegate.value, ignoreCase = true)) profileDelegate.value = ProfileViewerApi.cached(name)
        nameDelegate.value = name
        modeDelegate.value = "player"
        queryDelegate.value = name
        lastSearch = name
        // Bumping reload reruns loadProfile even when the name did not change, so searching the
        // same player again reloads it.
        reloadDelegate.value++
    }

    /**
     * Nothing once any argument is given; otherwise party followed by the names of players in the
     * current level, or only party with no level loaded.
     */
    private fun partyPlayerNames(cached: Array<String>): List<String> {
        if (cached.isNotEmpty()) return emptyList()
        return listOf("party") + (SBOKotlin.mc.level?.players().orEmpty().map { it.gameProfile.name() })
    }

    /** Opens the viewer on the given player, or on the Party tab for the "party" argument. */
    private fun openFromCommand(args: Array<String>) {
        val sub = args.firstOrNull()
        // The party match ignores case; any other first argument is taken as a name, and no
        // argument opens the viewer on the own name.
        val isParty = sub?.equals("party", ignoreCase = true) == true
        // The open is scheduled on the client instead of running inside the command callback.
        SBOKotlin.mc.schedule { open(if (isParty) null else args.firstOrNull(), isParty) }
    }

    /** Opens the viewer on the Party tab. */
    private fun openParty(args: Array<String>) {
        // The arguments are not read.
        SBOKotlin.mc.schedule { open(party = true) }
    }

    private fun EffectScope.loadCategories(dataDelegate: State<CategoriesData?>, errorDelegate: State<String?>) {
        // A successful answer replaces the data but leaves the error state as it is.
        PartyCategories.get { loaded: CategoriesData? ->
            if (loaded != null) dataDelegate.value = loaded
            else errorDelegate.value = "Could not load the categories from the SBO server."
        }
    }

    private fun EffectScope.rememberCategory(categoryDelegate: State<String>) {
        lastCategory = categoryDelegate.value
    }

    private fun NodeBuilder.profileOverview(profile: ViewedProfile) {
        // general may be null, and each tile below then falls back to its no-data form.
        val general = profile.general
        div("pv-tiles") {
            tile("sbLevel", "SkyBlock Level", numberPieces("sbLevel", general?.sbLevel))
            tile("magicalPower", "Accessory Power", numberPieces("magicalPower", general?.magicalPower))
            tile(
                "skillAverage", "Skill Average", skillAverage(profile),
                "The average level of Farming, Mining, Combat, Foraging, Fishing, Enchanting, Alchemy, Taming, Carpentry and Hunting. Progress towards the next level counts too, so halfway to level 51 counts as 50.5. Runecrafting and Social are left out.",
            )
            // A blank info text counts as no info, so the tile gets no tooltip.
            tile(
                "dianaRank", "Diana Rank", dianaRank(profile),
                PartyCategories.stat("dianaRank")?.info?.ifBlank { null },
            )
            tile("catacombsLevel", "Catacombs", catacombs(profile))
            tile("bestiaryMilestone", "Bestiary Milestone", numberPieces("bestiaryMilestone", general?.bestiaryMilestone))
            // The networth tile sits in a tooltip with the part breakdown; infoIcon shows the info
            // icon without a second tooltip.
            tooltip({ profile.networth?.let { networthInfo(it) } }, "bottom", className = "pf-tip") {
                tile("networth", "Networth", listOf(coinsPiece(profile.networth?.total)), infoIcon = true)
            }
            tile("purse", "Purse", listOf(coinsPiece(general?.purse)))
            // Bank is the sum of bank and personal bank; with neither known, the banking API state
            // gives the reason.
            tile("bank", "Bank", listOf(bank(general)?.let { coinsPiece(it) } ?: missingPiece(profile, "banking")))
        }

        div("pv-section-title") { +"Skills" }
        div("pv-levels") {
            SKILLS.forEach { skill ->
                div("pv-level", id = skill) {
                    span("pv-level-label") {
                        statItem("skill:$skill")
                        +skill
                    }
                    // Levels are found by the lower-cased skill name; a missing level shows API
                    // off or no data from the skills API state.
                    val level = general?.skills?.get(skill.lowercase())?.level
                    span("pv-level-value") {
                        pieces(
                            if (level == null) listOf(missingPiece(profile, "skills"))
                            else numberPieces("${skill.lowercase()}Level", level)
                        )
                    }
                }
            }
        }

        // Without a slayer category or slayer data, the whole section is skipped, title included.
        val slayer = PartyCategories.category("slayer") ?: return
        val slayers = general?.slayers ?: return
        div("pv-section-title") { +"Slayer" }
        div("pv-levels") {
            // Only slayers the profile has data for get a row.
            slayer.subcategories.filter { slayers.containsKey(it.id) }.forEach { sub ->
                div("pv-level", id = sub.id) {
                    span("pv-level-label") {
                        statItem("slayer:${sub.id}")
                        +sub.label
                    }
                    span("pv-level-value") {
                        pieces(numberPieces("slayerLevel", slayers[sub.id]?.level))
                    }
                }
            }
        }
    }

    private fun NodeBuilder.networthInfo(networth: Networth?) {
        // Nothing is drawn without networth data.
        networth ?: return
        div("pf-tip-title") {
            b {
                +"Calculated by SkyHelper Networth"
            }
        }
        div("pf-tip-text") {
            +"What everything on this profile is worth together: items, pets and the coins in purse and bank. It is calculated with SkyHelper Networth, which other mods use too, so the numbers are comparable."
        }
        // Parts are listed in the order the networth data gives them.
        networth.parts.forEach { (id, value) ->
            // An unnamed part reads as its words: "fishing_bag" reads as "Fishing Bag".
            val label = NETWORTH_PARTS[id] ?: id.split("_").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
            div("pf-tip-row") {
                span("pf-tip-text") { +label }
                pieces(listOf(coinsPiece(value)))
            }
        }
        div("pf-tip-row") {
            span("pf-tip-text") { +"Without soulbound items" }
            pieces(listOf(coinsPiece(networth.unsoulbound)))
        }
        div("pf-tip-text") {
            +"The museum is not counted."
        }
    }

    // One tile per overview stat. The info blurb lives on the label as a tooltip.
    private fun NodeBuilder.tile(
        icon: String,
        label: String,
        value: List<Piece>,
        info: String? = null,
        infoIcon: Boolean = false,
    ) {
        div("pv-tile") {
            val head: NodeBuilder.() -> Unit = {
                span("pv-tile-label") {
                    statItem(icon)
                    +label
                    if (info != null || infoIcon) {
                        img("sbo:ui/partyfinder/info.svg", "pf-icon pf-info")
                    }
                }
            }
            // With info text the label row anchors the tooltip; without it the same label is added
            // directly.
            if (info != null) tooltip(info, className = "pf-tip") { head() } else head()
            span("pv-tile-value") { pieces(value) }
        }
    }

    /** Sum of the bank and personal bank balances, or null when neither is known. */
    private fun bank(general: GeneralStats?): Double? =
        listOfNotNull(general?.bank, general?.personalBank).takeIf { it.isNotEmpty() }?.sum()

    /** Page indices to show in [slots] cells, with null marking a `...` gap. */
    private fun shownPages(page: Int, pages: Int, slots: Int): List<Int?> {
        // All pages fit: each gets a cell, e.g. 5 pages in 8 slots give 0 to 4.
        if (pages <= slots) return (0 until pages).toList()
        // Page cells left after one gap and one end page.
        val size = slots - 2
        // Near the start: with 20 pages and 8 slots, page 3 gives 0 to 5, a gap, then 19.
        if (page < size) return (0 until size).toList() + null + (pages - 1)
        // Near the end: page 16 of 20 gives 0, a gap, then 14 to 19.
        if (page >= pages - size) return listOf(0, null) + ((pages - size) until pages)
        val middle = slots - 4 // 0, ..., page, ..., last
        // A window of four pages around the current one, starting one before it: page 10 of 20
        // gives 0, gap, 9 to 12, gap, 19, eight cells in all.
        val start = page - (middle - 1) / 2
        return listOf(0, null) + (start until start + middle) + null + (pages - 1)
    }

    /**
     * Hover preview of one container: its name and one grid page. The open key goes to the tooltip
     * together with the anchor.
     */
    private fun NodeBuilder.storagePreview(open: String, list: List<DisplayItem?>, page: Int, anchor: NodeBuilder.() -> Unit) {
        val content: NodeBuilder.() -> Unit = {
            div("pv-storage-label") { text(openedName(open)) }
            grid(list, page)
        }
        tooltip(content, null, PREVIEW_DELAY_MS.toInt(), "pf-tip pv-preview", open, anchor)
    }

    /**
     * Page count rounded up, e.g. 100 slots give (100 + 44) / 45 = 3 pages; an empty chest gives
     * 0.
     */
    private fun enderChestPages(items: PlayerItems): Int = (items.enderChest.size + CONTAINER_PAGE - 1) / CONTAINER_PAGE

    /** The storage keys that belong to the same kind as [open]. */
    private fun storageGroup(items: PlayerItems, open: String): List<String> =
        if (open.startsWith("ec:")) (0 until enderChestPages(items)).map { "ec:$it" }
        else items.backpacks.map { "bp:${it.slot}" }

    /**
     * ec:0 gives Ender Chest 1 and bp:4 gives Backpack 5; the text after the colon must be an
     * integer.
     */
    private fun openedName(open: String): String {
        val index = open.substringAfter(":").toInt() + 1
        return if (open.startsWith("ec:")) "Ender Chest $index" else "Backpack $index"
    }

    private fun NodeBuilder.itemsBoxBody(
        items: PlayerItems?,
        shown: String,
        page: Int,
        itemsLoad: ItemsLoad?,
        storageOpen: String?,
        onPage: (Int) -> Unit,
        onShow: (String) -> Unit,
        onOpen: (String?) -> Unit
) {
        if (items == null) { message("No items."); return }

        // Item count and page size per tab. For wardrobe and equipment the worn set number also
        // counts, so a worn number past the list still gets its page. Storage and inventory fall
        // to 0 at 1 per page, which means no pager pages.
        val (total, perPage) = when (shown) {
            "accessories" -> items.accessories.size to CONTAINER_PAGE
            "pets" -> items.pets.size to CONTAINER_PAGE
            "wardrobe" -> maxOf(items.wardrobe.size, items.wardrobeSlot ?: 0) to SETS_PAGE
            "equipment" -> maxOf(items.equipmentSets.size, items.equipmentSlot ?: 0) to SETS_PAGE
            "loadouts" -> items.loadouts.size to LOADOUTS_PAGE
            else -> 0 to 1
        }
        // Pages rounded up, e.g. 10 wardrobe sets at 9 per page give 2.
        val pages = (total + perPage - 1) / perPage
        // The stored page is clamped into range, and to 0 with no pages, so a page left over from
        // another tab cannot run past the end.
        val cur = page.coerceIn(0, (pages - 1).coerceAtLeast(0))

        div("pv-item-tabs") {
            div("pv-item-switch") { itemsBoxShowTab(shown, onShow) }
            // In an opened container the pager walks the containers of the same kind, labelled
            // from 1, and its close button goes back to the overview.
            if (shown == "storage" && storageOpen != null) {
                val group = storageGroup(items, storageOpen)
                val labels = group.map { (it.substringAfter(":").toInt() + 1).toString() }
                pager(labels, group.indexOf(storageOpen), { i -> itemsBoxOpenPage(onOpen, group, i) }, { onOpen(null) })
            } else if (pages > 1) {
                pager((1..pages).map { "$it" }, cur, onPage)
            }
        }

        // Stacks cannot be shown without a loaded level, so only the hint follows the tabs.
        if (SBOKotlin.mc.level == null) {
            p("pf-hint") { +"Items show up once you are in a world." }
            return
        }

        // The loading view replaces all slots until itemsLoad becomes null.
        if (itemsLoad != null) {
            if (Themes.itemsLoading == "simple") simpleItemsLoading(itemsLoad)
            else itemsLoading(itemsLoad)
            return
        }

        div("pv-item-row") {
            // Worn column: equipment and armor pairs for indices 0 to 3, then the active pet.
            div("pv-worn") {
                for (i in listOf(0, 1, 2, 3)) {
                    slot(items.equipment.getOrNull(i), "equipment$i")
                    slot(items.armor.getOrNull(i), "armor$i")
                }
                slot(items.pet, "pet")
            }
            div("pv-item-side") {
                // The side panel depends on the tab; an unknown tab id falls back to the
                // inventory.
                when (shown) {
                    "storage" -> storage(items, storageOpen, onOpen)
                    "accessories" -> if (items.accessories.isEmpty()) p("pf-hint") { +"No accessory bag." } else grid(items.accessories, cur)
                    "pets" -> if (items.pets.isEmpty()) p("pf-hint") { +"No pets." } else grid(items.pets, cur, if (items.pet != null) 0 else null)
                    "wardrobe" -> setPage(cur, items.wardrobeSlot, items::wardrobeSet)
                    "equipment" -> setPage(cur, items.equipmentSlot, items::equipmentSet)
                    "loadouts" -> loadouts(items, cur)
                    else -> inventory(items)
                }
            }
        }
    }

    private fun NodeBuilder.itemsBox(
        items: PlayerItems?,
        shown: String,
        page: Int,
        open: String?,
        load: ItemsLoad?,
        onShownChange: (String) -> Unit,
        onStorageOpen: (String?) -> Unit,
        onPageChange: (Int) -> Unit,
    ) {
        div("pv-items") { itemsBoxBody(items, shown, page, load, open, onPageChange, onShownChange, onStorageOpen) }
    }

    /** The row of item tabs, each with its icon. */
    private fun NodeBuilder.itemsBoxShowTab(shown: String, onShow: (String) -> Unit) {
        ITEM_TABS.forEach { (id, label) ->
            div(classNames("pv-item-tab", "active" to (id == shown)), id = id, title = label, onClick = { onShow(id) }) {
                // A tab with no known icon stack still shows as an empty clickable tab with its
                // title.
                StatItems.stack("items:$id")?.let { item(it, "pv-item-tab-icon") }
            }
        }
    }

    private fun itemsBoxOpenPage(onOpen: (String?) -> Unit, group: List<String>, i: Int) = onOpen(group[i])

    private fun NodeBuilder.itemsLoading(load: ItemsLoad) {
        // Progress is scaled to cells: 37 percent of 64 gives 23.68 filled cells.
        div("pv-items-loading") { itemsLoadingBody(load, load.percent * LOADING_CELLS / 100f) }
    }

    private fun NodeBuilder.simpleItemsLoading(load: ItemsLoad) {
        div("pv-items-loading") { simpleItemsLoadingBody(load) }
    }

    private fun NodeBuilder.inventory(items: PlayerItems) {
        // The main inventory rows come first, the hotbar row beneath them.
        div("pv-slots") { inventoryTop(items) }
        div("pv-slots pv-hotbar") { inventoryHotbar(items) }
    }

    private fun NodeBuilder.setPage(page: Int, worn: Int?, setOf: (Int) -> List<DisplayItem?>?) {
        // Index before the page's first set: page 1 starts after set 9.
        div("pv-sets") { setPageBody(page * SETS_PAGE, setOf, worn) }
    }

    private fun NodeBuilder.loadouts(items: PlayerItems, page: Int) {
        if (items.loadouts.isEmpty()) p("pf-hint") { loadoutsEmpty() }
        else div("pv-loadouts") { loadoutsList(items, page * LOADOUTS_PAGE) }
    }

    // bodies of the loading, inventory, set page and loadout builders
    private fun NodeBuilder.itemsLoadingBody(load: ItemsLoad, filled: Float
) {
        div("pv-loading-line") {
            if (load.done) {
                img("sbo:ui/partyfinder/check.svg", "pf-icon pv-loading-check")
                +" items loaded"
            } else {
                span("pv-loading-prompt") { +">" }
                +" building items"
                span("pv-loading-cursor") { +"_" }
            }
        }
        div("pv-cells") {
            // Example with 23.68 filled: cells of rank 0 to 22 are full, rank 23 is at scale 0.68,
            // and the rest stay empty; the position index keys each cell.
            LOADING_ORDER.forEachIndexed { i, order ->
                // a cell fills as the progress passes its rank
                val fill = (filled - order).coerceIn(0f, 1f)
                div("pv-cell", null, null, i) {
                    // Formatted with Locale.ROOT so the decimal point stays a dot in the style
                    // text.
                    div("pv-cell-fill", null, "transform: scale(${"%.3f".format(Locale.ROOT, fill)})")
                }
            }
        }
        div("pv-loading-line pf-muted") { +"${load.built} / ${load.total}  ${load.percent}%" }
    }

    private fun NodeBuilder.simpleItemsLoadingBody(load: ItemsLoad
) {
        // A check when done, else the spinner; the text and bar follow the same built and total
        // counts.
        if (load.done) img(
            path = "sbo:ui/partyfinder/check.svg",
            cls = "pf-icon pv-loading-check",
            payload = "check"
        ) else img(
            path = "sbo:ui/partyfinder/refresh.svg",
            cls = "pf-icon pv-spinner",
            payload = "spinner"
        )
        span("pf-muted") {
            +(if (load.done) "Items loaded" else "Loading items ${load.percent}%")
        }
        bar(load.built.toDouble(), load.total.toDouble(), "pv-bar big pv-items-bar")
    }

    private fun NodeBuilder.inventoryTop(items: PlayerItems
) {
        // Indices 9 to 35 are the three main rows; indices missing from the list draw empty slots.
        for (i in 9 until 36) slot(items.inventory.getOrNull(i), i)
    }

    private fun NodeBuilder.inventoryHotbar(items: PlayerItems
) {
        for (i in 0 until 9) slot(items.inventory.getOrNull(i), i)
    }

    private fun NodeBuilder.setPageBody(first: Int, setOf: (Int) -> List<DisplayItem?>?, worn: Int?
) {
        // Rows are pieces and columns are sets: for each piece j, sets first+1 to first+9 in
        // order. Set numbers here start at 1 and the worn number is compared to them directly, so
        // page 0 shows sets 1 to 9 and page 1 sets 10 to 18.
        for (j in 0 until 4) for (i in first + 1..first + SETS_PAGE) {
            val set = setOf(i)
            slot(set?.getOrNull(j), "$i:$j", if (worn == i) "equipped" else null)
        }
    }

    private fun NodeBuilder.loadoutsEmpty() { +"No loadouts set up." }

    private fun NodeBuilder.loadoutsList(items: PlayerItems, first: Int
) {
        // Loadouts for this page, numbered from 1 across pages, so page 1 starts at 6.
        items.loadouts.drop(first).take(LOADOUTS_PAGE).forEachIndexed { i, loadout ->
            div("pv-loadout", null, null, first + i) {
                span("pv-loadout-number", null, null, null, loadout.name) { +"${first + i + 1}" }
                // A loadout without an armor or equipment set draws four empty slots in its place.
                val armor = loadout.armorSet?.let { items.wardrobeSet(it) }
                val equipment = loadout.equipmentSet?.let { items.equipmentSet(it) }
                for (j in 0 until 4) slot(armor?.getOrNull(j), "a$j")
                div("pv-loadout-gap")
                for (j in 0 until 4) slot(equipment?.getOrNull(j), "e$j")
            }
        }
    }

    // The pager as one row: <, each shown page as a cell with gaps as "...", >, then the close.
    private fun NodeBuilder.pager(
        labels: List<String>,
        page: Int,
        onPage: (Int) -> Unit,
        onBack: (() -> Unit)? = null,
    ) {
        div("pv-pager") {
            // The back arrow is disabled on the first page.
            pagerCell("<", "prev", enabled = page > 0) { onPage(page - 1) }

            // Gaps are keyed by their slot index, so two gaps on one row get distinct keys.
            shownPages(page, labels.size, PAGER_CELLS).forEachIndexed { slotIndex, shown ->
                if (shown == null) {
                    span("pv-pager-cell pv-pager-gap", key = "gap$slotIndex") { +"..." }
                } else {
                    pagerCell(labels[shown], shown, active = shown == page) { onPage(shown) }
                }
            }

            // The forward arrow is enabled only for a page before the last label.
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
        shown: List<DisplayItem?>,
        page: Int,
        worn: Int? = null,
    ) {
        // Global index of the page's first slot, e.g. page 2 starts at 90; slots past the list are
        // drawn empty.
        val first = page * CONTAINER_PAGE
        div("pv-grid") {
            for (index in first until first + CONTAINER_PAGE) {
                // Only the slot whose index equals worn is marked; for pets that is index 0 while
                // a pet is active.
                val equipped = if (worn == null || index != worn) null else "equipped"
                slot(shown.getOrNull(index), index, equipped)
            }
        }
    }

    private fun NodeBuilder.storage(
        items: PlayerItems,
        open: String?,
        onOpen: (String?) -> Unit,
    ) {
        if (open != null) {
            div("pv-storage-label") { +openedName(open) }
            // [open] has the form "kind:number", e.g. "ec:3".
            val page = open.substringAfter(":").toInt()
            // An ender chest key selects a page of the one long ender chest list; a backpack key
            // finds the backpack by slot and shows all of it on page 0, or an empty grid if none
            // matches.
            if (open.startsWith("ec:")) grid(items.enderChest, page)
            else grid(items.backpacks.firstOrNull { it.slot == page }?.items ?: emptyList(), 0)
            return
        }

        // Ender chest: 9 page previews, the pages past the unlocked ones locked.
        div("pv-storage-label") { +"Ender Chest" }
        val pages = enderChestPages(items)
        div("pv-storage-grid") {
            for (page in 0 until ENDER_CHEST_PAGES) {
                // Pages beyond the unlocked count draw a locked slot.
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
            // Each of the 18 slots is looked up by slot number; slots without a backpack are drawn
            // locked.
            for (backpackSlot in 0 until 18) {
                val backpack = items.backpacks.firstOrNull { it.slot == backpackSlot }
                if (backpack == null) {
                    slot(null, "bp$backpackSlot", "locked")
                } else {
                    storagePreview("bp:$backpackSlot", backpack.items, 0) {
                        div("pv-slot pv-openable", onClick = { onOpen("bp:$backpackSlot") }) {
                            // The backpack's own icon, when it is built.
                            backpack.icon?.built?.let { item(it.stack(), "pv-item") }
                        }
                    }
                }
            }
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
            // Empty or unbuilt items leave the slot blank; built ones get their stack with a
            // tooltip.
            shown?.built?.let { item(it.stack(), "pv-item", tooltip = true) }
        }
    }

    // One stat row: label on the left, the formatted value on the right. A value made of
    // several entries gets the label on its own row and one row per entry.
    private fun NodeBuilder.statRow(profile: ViewedProfile, id: String, value: JsonElement?) {
        // Object values, e.g. {easy: 3, hard: 1}, give the label row and then one row per key with
        // the title-cased key.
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
                // A null value turns into API off only when the profile says an off API hides this
                // stat; otherwise StatView formats the missing value.
                val hidden = (value == null || value == JsonNull) && profile.hiddenByApi(id)
                val parts =
                    if (hidden) listOf(Piece("API off"))
                    else StatView.valuePieces(id, value)
                pieces(parts)
            }
        }
    }

    // The Diana Tracking header with the missing / all filter, then the sources, biggest
    // missing gains first.
    private fun NodeBuilder.upgrades(tracking: TrackingData, showAll: Boolean, onShow: (String) -> Unit) {
        div("pv-upgrade-head") {
            div("pv-upgrade-title") {
                b { +("Tracking " + number(tracking.tracking) + " of " + number(tracking.max)) }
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
        // Sorted by remaining gain, largest first; with showAll false, sources already at max are
        // dropped. Example: sources at 2/10 and 5/6 list the first, with a gain of 8, above the
        // second.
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

    private fun NodeBuilder.statsList(profile: ViewedProfile, category: CategoryDef) {
        // This category's stats keyed by subcategory id, then by stat id; none gives the empty
        // message.
        val bySub = profile.stats[category.id].orEmpty()
        if (bySub.isEmpty()) { message("No stats for ${category.label}."); return }

        // Every stat id the category or any subcategory lists, used by isShown to test SHOWN_BY.
        val all = (category.viewer + category.reqs.map { it.stat } + category.display + category.subcategories.flatMap { it.viewer + it.reqs.map { r -> r.stat } + it.display }).distinct()
        val shown = { given: List<String> -> given.filter { isShown(it, all) } }
        // Ids from ViewerLayout.TOP lead the top list and are kept out of the subcategory lists;
        // they do not pass through isShown.
        val moved = ViewerLayout.TOP[category.id].orEmpty()
        val categoryIds = shown(category.viewer + category.reqs.map { it.stat } + category.display)

        // A stat that differs between subcategories is repeated in each subcategory's list.
        val varying = categoryIds.filter { id -> bySub.values.mapNotNull { it[id] }.distinct().size > 1 }

        div(className = "pv-list") {
            // Moved stats lead; the varying ones are left to the subcategory lists.
            (moved + categoryIds).distinct().forEach { id ->
                if (id in varying) return@forEach
                // The top-list value comes from the first subcategory that has the stat.
                val value = bySub.values.firstNotNullOfOrNull { it[id] } ?: return@forEach
                statRow(profile, id, value)
            }
        }
        // Categories in NO_SUBCATEGORIES stop after the top list and also skip the per-value rows.
        if (category.id in ViewerLayout.NO_SUBCATEGORIES) return

        // Each subcategory with stats gets a divider and its own list.
        category.subcategories.forEach { sub ->
            if (!bySub.containsKey(sub.id)) return@forEach
            // Each subcategory list takes its own ids plus the varying ones, minus those already
            // on top. Example: a category-level stat at 5 in one subcategory and 7 in another is
            // varying, so it shows in both lists and not on top.
            val ids = shown(sub.viewer + varying + sub.reqs.map { it.stat } + sub.display)
                .filterNot { (it in categoryIds && it !in varying) || it in moved }
            // A subcategory with nothing left gets no divider.
            if (ids.isEmpty()) return@forEach
            div(className = "pv-divider", key = "divider:${sub.id}") {
                text("${sub.label}:")
            }
            div(className = "pv-list", key = "list:${sub.id}") {
                ids.forEach { id -> bySub[sub.id]?.get(id)?.let { statRow(profile, id, it) } }
            }
        }
        ViewerLayout.PER_VALUE[category.id].orEmpty().forEach { perValue(profile, category, it) }
    }

    /** One option's values for a per-value stat, next to the player's plain value. */
    private fun NodeBuilder.perValue(profile: ViewedProfile, category: CategoryDef, per: PerValue) {
        // Without the target or an option with this id, nothing is drawn.
        val target = PartyCategories.target(category.id, per.subType)
        val option = target?.options?.firstOrNull { it.id == per.optionId } ?: return
        // Plain value of the stat in this subcategory, used when an option value changes nothing.
        val base = profile.stats[category.id]?.get(per.subType)?.get(per.statId)
        val changes = profile.byOption[category.id]?.get(per.subType)?.get(per.optionId).orEmpty()
        div(className = "pv-row", key = per.statId) {
            statLabel(per.statId, tooltip = true)
        }

        option.values.forEach { value ->
            div(className = "pv-row pv-subrow", key = "${per.statId}:${value.id}") {
                text("${value.label}:")
                // Falls back to the plain value when this option value changes nothing.
                val shownValue = changes[value.id]?.get(per.statId) ?: base
                // A row with neither a change nor a plain value shows only its label.
                if (shownValue != null) span("pf-panel-value") { pieces(StatView.valuePieces(per.statId, shownValue)) }
            }
        }
    }

    private fun isShown(id: String, all: List<String>): Boolean {
        // A stat is shown unless the stat replacing it is listed, it belongs to the general box,
        // the layout hides it, or its kind is items. A stat without a SHOWN_BY entry looks up
        // null, which is never in all, so it passes the first test. Example: kuudraCompletions is
        // left out when kuudraCompletionsAll is listed.
        if (SHOWN_BY[id] !in all && id !in GENERAL_STATS && id !in ViewerLayout.HIDDEN_STATS) {
            if (PartyCategories.stat(id)?.kind != "items") {
                return true
            }
        }
        return false
    }

    private fun catacombs(profile: ViewedProfile): List<Piece> {
        val general = profile.general
        return numberPieces("catacombsLevel", general?.catacombsLevel)
    }

    private fun NodeBuilder.bar(value: Double, max: Double, cls: String) {
        // Percent of max, clamped to 0 to 100; a max of zero or less draws a full bar. Example: 30
        // of 120 gives a width of 25.00%.
        val percent = if (max > 0.0) (value / max * 100.0).coerceIn(0.0, 100.0) else 100.0
        div(cls) {
            div("pv-bar-fill", style = "width: ${String.format(Locale.ROOT, "%.2f", percent)}%")
        }
    }

    private fun NodeBuilder.favoriteList(
        favorites: List<FavoritePlayer>,
        onOpen: (String) -> Unit,
        onReorder: (List<FavoritePlayer>) -> Unit,
        onRemove: (FavoritePlayer) -> Unit
    ) {
        div("pv-section-head") {
            h2("pf-heading") { +"Favorites" }
        }
        scroll {
            // Rows are keyed by uuid; a drag hands the reordered list to onReorder, which saves
            // it.
            sortableList(favorites, { it.uuid }, onReorder, cls = "pv-fav-list") { player, _ ->
                div(
                    "pv-fav-row",
                    title = "Open ${player.name}, drag to sort",
                    onClick = { onOpen(player.name) }
                ) {
                    playerHead(uuidOf(player.uuid), "pv-party-head")
                    span("pv-fav-name") { +player.name }
                    // The filled star removes the player.
                    with(PartyFinderGui) {
                        starIcon(true) { onRemove(player) }
                    }
                }
            }
        }
    }

    private fun NodeBuilder.partyGrid(players: List<ViewedProfile>, onOpen: (String) -> Unit) {
        div("pv-section-head") {
            h2("pf-heading") { +"Party" }
            // The note depends on the raw party list having more than six entries, not on how many
            // cards were loaded.
            if (partyUuids.size > 6) {
                span("pf-muted pv-party-note") { +"Only the first 6 members" }
            }
        }
        scroll {
            div("pv-party-grid") {
                players.forEach { player ->
                    div(
                        "pv-party-card",
                        key = player.uuid,
                        title = "Open ${player.name}",
                        onClick = { onOpen(player.name) }
                    ) {
                        div("pv-party-who") {
                            playerHead(uuidOf(player.uuid), "pv-party-head")
                            div("pv-party-names") {
                                b("pv-party-name") { +player.name }
                                div("pv-party-tags") {
                                    player.profile?.let {
                                        span(
                                            "pf-tag",
                                            title = "The SkyBlock profile the player has selected right now, all stats come from it."
                                        ) { +it }
                                    }
                                    if (player.ironman) {
                                        span("pf-tag") { +"Ironman" }
                                    }
                                }
                            }
                        }
                        partyLine("sbLevel", "SkyBlock Level", numberPieces("sbLevel", player.general?.sbLevel))
                        partyLine("magicalPower", "Accessory Power", numberPieces("magicalPower", player.general?.magicalPower))
                        partyLine("catacombsLevel", "Catacombs", catacombs(player))
                        partyLine("skillAverage", "Skill Average", skillAverage(player))
                        // Unlike the overview tile, this tooltip is always attached; networthInfo
                        // draws nothing when networth is null.
                        tooltip({ networthInfo(player.networth) }, "bottom", className = "pf-tip") {
                            partyLine("networth", "Networth", listOf(coinsPiece(player.networth?.total)))
                        }
                        partyLine("dianaRank", "Diana Rank", dianaRank(player))
                    }
                }
            }
        }
    }

    private fun NodeBuilder.partyLine(icon: String, label: String, value: List<Piece>) {
        div("pv-party-line") {
            span("pv-level-label") {
                statItem(icon)
                +label
            }
            span("pv-party-value") {
                pieces(value)
            }
        }
    }

    private fun showPartyError(partyErrorState: State<String?>, error: PfError) {
        // Turns the error into text for partyView; the party list itself is not touched.
        var partyError by partyErrorState
        partyError = ProblemText.error(error)
    }

    /** Keeps the member order; the own entry uses the already loaded own profile. */
    private fun showParty(
        membersState: State<List<String>>,
        own: String,
        ownProfile: ViewedProfile?,
        partyState: State<List<ViewedProfile>?>,
        loaded: List<ViewedProfile>
    ) {
        val members by membersState
        var party by partyState
        // Cards follow the member order: the own id takes the own profile and the others the
        // loaded profile with the same uuid, while members with nothing loaded are left out.
        party = members.mapNotNull { id ->
            if (id == own) ownProfile else loaded.firstOrNull { it.uuid == id }
        }
    }
}
