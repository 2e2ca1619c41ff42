package net.selvotec.mod.profileviewer

import net.selvotec.guilib.core.dsl.ComponentScope
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.b
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.classNames
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.playerHead
import net.selvotec.guilib.core.dsl.span
import net.selvotec.mod.guis.look.UiScale
import net.selvotec.mod.guis.look.useSboScale
import net.selvotec.mod.guis.look.useSboTheme
import net.selvotec.mod.partyfinder.PartyCategories
import net.selvotec.mod.partyfinder.api.CategoriesData
import net.selvotec.mod.partyfinder.gui.PartyFinderGui
import net.selvotec.mod.partyfinder.gui.ago
import net.selvotec.mod.partyfinder.gui.supporterLogo
import net.selvotec.mod.partyfinder.gui.teamTag
import net.selvotec.mod.partyfinder.gui.uuidOf
import net.selvotec.mod.settings.categories.Themes
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.time.TimeUtil

object ProfileViewerGui {
    /** The item tabs that also need the stored items (not only the carried ones). */
    private val STORED_TABS: Set<String>

    /** Display names of the Hypixel API settings, keyed by API id. */
    private val API_LABELS: Map<String, String>

    private var startName: String? = null
    private var startParty = false
    private var lastSearch: String

    @Volatile
    private var partyUuids: List<String>

    @Volatile
    private var inParty = false

    /** How many of the item stacks for the shown tab are built so far. */
    private class ItemsLoad(val built: Int, val total: Int) {
        /**
         * Counting stops at total, so a build count at or past total means the load is finished.
         */
        val done: Boolean
            get() = built >= total

        /**
         * Integer percent with no divide by zero: 0 of 0 gives 100, and 3 of 8 gives 37.
         */
        val percent: Int
            get() = if (total == 0) 100 else built * 100 / total
    }

    /** The body of the viewer window component. */
    private fun ComponentScope.appContent() {
        val config = DataManager.partyFinderConfigState
        val dataState = useState(PartyCategories.data)
        val data by dataState
        val modeState = useState(if (startParty) "party" else "player")
        val mode by modeState
        // With no start name, the viewer opens on the player's own name.
        val nameState = useState(startName ?: ownName())
        val name by nameState
        val queryState = useState(lastSearch)
        val categoryState = useState(startCategory(data))
        val category by categoryState
        val tabState = useState("stats")
        val upgradesShownState = useState("missing")
        val itemsShownState = useState("inventory")
        val itemsShown by itemsShownState
        val setPageState = useState(0)
        val storageOpenState = useState<Any?>(null)
        // Starting from the cached profile shows known data at once, before any load finishes.
        val profileState = useState(ProfileViewerApi.cached(name))
        val profile by profileState
        val loadingState = useState(false)
        val errorState = useState<Any?>(null)
        val reloadState = useState(0)
        val reload by reloadState
        val refreshState = useState(false)
        val membersState = useState(partyUuids)
        var members by membersState
        val hasPartyState = useState(inParty)
        var hasParty by hasPartyState
        val favoritesState = useState(config.viewerFavorites.toList())
        val partyState = useState<Any?>(null)
        val partyErrorState = useState<Any?>(null)
        val stacksBuiltState = useState(0)
        val now = useState(TimeUtil.currentTimeMillis())
        useSboScale(UiScale.own(config.uiScale))
        val theme = useSboTheme("profileviewer", config.theme, config.ownFont)
        useBodyClass("pf-hypixel", theme.hypixelColors)
        useBodyClass("pf-recomb", config.recombobulated)
        useBodyClass("pf-marks", theme.marks)
        useEffect { loadCategories(dataState, errorState) }
        // Once a second: clock for the "ago" labels and the current party state.
        useInterval(1000L) {
            now.set(TimeUtil.currentTimeMillis())
            // Copying the volatile fields into state lets a party change rerun the party effect,
            // which is keyed on members.
            members = partyUuids
            hasParty = inParty
        }
        useEffect(category) { categoryChanged(categoryState) }
        // This reruns when categories first arrive, when the name changes, and when the reload
        // counter is bumped. Bumping the counter reloads the same name again.
        useEffect(data != null, name, reload) {
            loadProfile(dataState, nameState, refreshState, loadingState, errorState, profileState)
        }
        // Only show a loaded profile while it still belongs to the searched name.
        val shown = profile?.takeIf { it.name.equals(name, ignoreCase = true) }
        useEffect(shown?.items) { buildStacks(shown, stacksBuiltState) }
        // The key pairs the item list with the stored flag, so switching between a carried-only
        // tab and a stored tab changes the key even for the same profile.
        val loadKey = shown?.items?.let { it to STORED_TABS.contains(itemsShown) }
        val needed = loadKey?.let { (items, stored) ->
            if (stored) items.all() + items.stored() else items.all()
        } ?: emptyList()
        // Failed stacks count as done, so one bad item cannot keep the progress bar open forever.
        val built = needed.count { it.built != null || it.failed }
        val loadingForState = useState<Any?>(null)
        val loadingFor by loadingForState
        val loadedForState = useState<Any?>(null)
        val loadedFor by loadedForState
        // This reruns when the key changes and again when the count reaches the total, so the
        // start and the end of a load are both seen.
        useEffect(loadKey, built == needed.size) {
            trackItemsLoad(loadKey, built, needed, loadingForState, loadedForState)
        }
        // Setting item loading to "off" hides progress entirely, even while stacks are still being
        // built.
        val itemsLoad = if (loadKey != null && Themes.itemsLoading != "off") {
            // No progress bar once every stack is done, unless this key is still marked as loading
            // and not yet as loaded.
            if (built >= needed.size && (loadingFor != loadKey || loadedFor == loadKey)) null
            else ItemsLoad(built, needed.size)
        } else null
        // A new player always opens storage on the first page with nothing expanded.
        useEffect(name) { resetStorage(setPageState, storageOpenState) }
        useEffect(mode) { modeChanged(modeState) }
        // The party reloads on a mode switch, a change of members, or when categories become
        // available.
        useEffect(mode, members, data != null) {
            loadParty(modeState, dataState, membersState, partyState, partyErrorState)
        }
        val categoryDef = data?.categories?.firstOrNull { it.id == category }
        useEffect(shown?.uuid, shown?.name) { syncFavorite(shown, favoritesState, config) }
        (this as NodeBuilder).div("pf-window pv-window") {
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
        // With no profile loaded yet, only the searched name is shown.
        if (profile == null) {
            b("pv-name") { +name }
            return
        }
        playerHead(uuidOf(profile.uuid), "pv-head")
        b("pv-name") { +profile.name }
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
            // Refresh is blocked while a load runs or while the wait time has not passed.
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

    private fun NodeBuilder.generalBoxContent(profile: ViewedProfile, data: CategoriesData) {
        profileOverview(profile, data)
    }

    private fun NodeBuilder.networthTooltip(profile: ViewedProfile) {
        networthInfo(profile.networth)
    }

    private fun NodeBuilder.networthTile(profile: ViewedProfile) {
        tile("networth", "Networth", listOf(coinsPiece(profile.networth?.total)), scrambled = true)
    }
}
