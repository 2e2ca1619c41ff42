package net.selvotec.mod.diana.guide

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.b
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.footer
import net.selvotec.guilib.core.dsl.header
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.playerHead
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.tabs
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.attributes.AttributeMenuReader
import net.selvotec.mod.diana.guide.attributes.AttributeShopping
import net.selvotec.mod.diana.guide.attributes.attributesTab
import net.selvotec.mod.diana.guide.attributes.ShardStock
import net.selvotec.mod.diana.guide.menus.EquipmentReader
import net.selvotec.mod.diana.guide.menus.PetReader
import net.selvotec.mod.diana.guide.tabs.loadoutTab
import net.selvotec.mod.diana.guide.tabs.magicFindTab
import net.selvotec.mod.diana.guide.tabs.petRulesTab
import net.selvotec.mod.diana.guide.tabs.techniqueTab
import net.selvotec.mod.diana.guide.tabs.trackingTab
import net.selvotec.mod.guis.HubGui
import net.selvotec.mod.guis.look.useSboScale
import net.selvotec.mod.guis.look.useSboTheme
import net.selvotec.mod.partyfinder.ProblemText
import net.selvotec.mod.partyfinder.gui.uuidOf
import net.selvotec.mod.profileviewer.DisplayItemStacks
import net.selvotec.mod.profileviewer.PlayerItems
import net.selvotec.mod.profileviewer.ProfileViewerApi
import net.selvotec.mod.profileviewer.ViewedProfile
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.time.TimeUtil

/** The Diana Guide window. */
object GuideGui {
    private val STYLES = listOf("sbo:ui/dianaguide/dianaguide.css", "sbo:ui/themes/themes.css")

    private val TABS = listOf(
        "loadout" to "Loadout",
        "mf" to "Magic Find",
        "tracking" to "Tracking",
        "attributes" to "Attributes",
        "pets" to "Pet Rules",
        "technique" to "Technique",
    )

    /** The tab to open onto the next time the window mounts. */
    private var startTab = "loadout"

    /** Scroll position to restore once on the next mount. */
    private var startScroll: Float? = null

    /** Technique sections that are open, by title; null until one is toggled. */
    internal var openSections: Set<String>? = null
        /**
         * Changes go through `toggleSection`, so the null-until-toggled rule holds.
         */
        private set

    /** How long a window opened without a cached profile shows the loading view at least. */
    private const val MIN_LOADING_MS = 1500L

    /** While the loading is shown, how often it checks whether that wait is over. */
    private const val LOADING_TICK_MS = 250L

    val App: ComponentType<Unit> = component("DianaGuide") {
        val guide = GuideData.guide
        var chapter by useState(startTab)
        // The player's items from the last profile read; null until a read lands.
        var profile by useState<PlayerItems?>(null)
        // Attribute levels from the profile's Diana stats, or null when it has none.
        var attributeLevels by useState<Map<String, Int>?>(null)
        var loading by useState(true)
        var error by useState<String?>(null)
        var viewed by useState<ViewedProfile?>(null)
        var reload by useState(0)
        // Makes the next load fetch fresh data from Hypixel instead of using the cache.
        var fromHypixel by useState(false)
        // Bumps when the display item stacks are built, so the scans re-run.
        var stacksBuilt by useState(0)
        val now = useState(TimeUtil.currentTimeMillis())
        // Captured once at mount. MIN_LOADING_MS counts from here.
        val openedAt = useState(TimeUtil.currentTimeMillis()).value
        // Whether the window opened without a cached profile to show.
        val startedEmpty = useState(ProfileViewerApi.cached(Player.name ?: Player.accountName()) == null).value
        val waiting = useState(startedEmpty)
        val mainRef = useElementRef()
        useSboScale()
        useSboTheme("dianaguide")

        fun show(loaded: ViewedProfile) {
            viewed = loaded
            profile = loaded.items
            attributeLevels = readAttributeLevels(loaded)
            AttributeShopping.profileLevels = attributeLevels
            GuideApi.update(loaded)
        }

        // Ticks the clock for the read time and the refresh countdown.
        useInterval(1000) { now.set(TimeUtil.currentTimeMillis()) }
        // While the loading view waits, tick faster so it gives way on time.
        useInterval(LOADING_TICK_MS) {
            if (waiting.value) now.set(TimeUtil.currentTimeMillis())
        }

        // Restores the scroll position queued by openSetting, once.
        useEffect {
            // `startScroll` is cleared before the timeout, so a later run of this effect doesn't
            // jump back to the old position.
            val top = startScroll ?: return@useEffect
            startScroll = null
            // The element may be gone by the time the timeout fires, hence the null check.
            setTimeout(60) { mainRef.current?.scrollTop = top }
        }

        // Loads the profile, showing the cached one first unless fresh data was asked for.
        // Re-runs on `reload`.
        useEffect(reload) {
            // Read once and cleared at once, so only the load started by the refresh button skips
            // the cache. Retry and later reloads read the cache first again.
            val force = fromHypixel
            fromHypixel = false
            loading = true
            error = null
            val me = Player.name ?: Player.accountName()
            // The cached profile shows straight away, and the network read below then replaces it.
            // `loading` stays true until that read lands, so the read line says "Updated …,
            // loading...".
            if (!force) ProfileViewerApi.cached(me)?.also(::show)
            ProfileViewerApi.player(me, force = force,
                onError = {
                    error = ProblemText.error(it)
                    loading = false
                },
            ) { loaded ->
                show(loaded)
                // `loading` is cleared only by the network result or its error, never by the
                // cached copy.
                loading = false
            }
        }

        // Builds the display stacks once a profile arrives; when they're done, the scans redo.
        useEffect(profile) {
            val data = profile ?: return@useEffect
            // Preparing calls back when done. Bumping `stacksBuilt` re-keys the scans below.
            DisplayItemStacks.prepare(data.all(), data.stored()) { stacksBuilt++ }
        }

        // Opened without a cached profile, the loading view stays for at least
        // MIN_LOADING_MS and until a profile or an error arrives.
        val stillLoading = startedEmpty &&
            (TimeUtil.currentTimeMillis() - openedAt < MIN_LOADING_MS || viewed == null && error == null)

        // Mirrors `stillLoading` into `waiting` so the 250 ms ticker stops once the loading view
        // gives way.
        useEffect(stillLoading) { waiting.set(stillLoading) }

        // Re-derive whenever a refetch or a slow stack build lands.
        val equipped = useMemo(profile, stacksBuilt, reload, PetReader.version) { GearScan.scan(guide.slots, profile) }
        val ownedGear = useMemo(profile, reload) { GearScan.ownedIds(profile) }
        val stored = useMemo(profile, stacksBuilt, reload) { GearScan.anywhere(guide.slots, profile) }

        div("dg-window") {
            header("dg-header") {
                div("dg-head-row") {
                    span("dg-title") { +"Diana Guide" }
                    viewed?.also { shown ->
                        div("dg-who") {
                            playerHead(uuidOf(shown.uuid), "dg-head")
                            span("dg-who-name") { +shown.name }
                            shown.profile?.also { name ->
                                span("dg-profile", title = "The SkyBlock profile the guide reads") { +name }
                            }
                        }
                    }
                    div("dg-spacer")
                    // With no profile shown there is no wait, so the button stays enabled unless
                    // loading.
                    val wait = viewed?.refreshWaitMillis() ?: 0L
                    span("dg-read", title = "When SBO last loaded your data from Hypixel") {
                        +readText(loading, viewed?.dataAt, now.value)
                    }
                    if (wait > 0L) {
                        span("dg-read dg-wait") { +minutesSeconds(wait) }
                    }
                    // Fetches fresh data from Hypixel; disabled while loading or during the wait.
                    button(
                        if (loading) "dg-icon-button loading" else "dg-icon-button",
                        title = if (wait > 0L) "You can load your data again in ${minutesSeconds(wait)}" else "Load the newest data from Hypixel",
                        disabled = loading || wait > 0L,
                        onClick = { fromHypixel = true; reload++ },
                    ) {
                        img("sbo:ui/partyfinder/refresh.svg", "dg-icon")
                    }
                    button("dg-close", title = "Close", onClick = { GuiLib.close() }) { +"x" }
                }
                tabs(chapter, onChange = { chapter = it }, tabsClass = "dg-tabs") {
                    for ((key, label) in TABS) tab(key, label)
                }
            }

            if (stillLoading) {
                // Shown until the first profile read lands.
                div("dg-main dg-loading") {
                    img("sbo:ui/partyfinder/refresh.svg", "dg-loading-icon")
                    span { +"Loading your gear and SBO profile..." }
                }
            } else {
                scroll("dg-main guilib-autohide", scrollRef = mainRef) {
                // Off SkyBlock the guide still works from the profile data.
                if (!GearScan.onSkyblock()) {
                    banner("You are not on SkyBlock. Armor and inventory come from your SBO profile and can be a few minutes old.")
                }
                error?.also { cause ->
                    div("dg-banner bad") {
                        span("dg-banner-text") { +"Could not load your SBO profile: $cause Equipment and pets show as unknown." }
                        // Retry only bumps `reload`, so it doesn't force fresh data from Hypixel.
                        button(disabled = loading, onClick = { reload++ }) { +"Retry" }
                    }
                }

                when (chapter) {
                    "loadout" -> loadoutTab(guide, equipped, ownedGear)
                    "tracking" -> trackingTab(guide, equipped, stored, ownedGear, now.value)
                    "mf" -> magicFindTab(guide, equipped, stored, ownedGear, now.value)
                    "attributes" -> attributesTab(guide, attributeLevels, now.value)
                    "pets" -> petRulesTab(guide, now.value)
                    else -> techniqueTab(guide) { id ->
                        openSetting(id, chapter, mainRef.current?.scrollTop ?: 0.0f)
                    }
                }
                }
            }

            footer("dg-footer") {
                span("dg-footer-text") {
                    +"Based on the "
                    b { +guide.credit.guide }
                    +" by "
                    b { +guide.credit.author }
                    +", with support from "
                    b { +guide.credit.support }
                }
                link("Open guide", guide.credit.url)
            }
        }
    }

    /** Opens a setting in the hub; coming back reopens the guide on [tab] at [scrollTop]. */
    private fun openSetting(id: String, tab: String, scrollTop: Float) {
        val opened = HubGui.openSetting(id) {
            // Coming back off SkyBlock closes the window. `open` would refuse there and only post
            // a chat message.
            if (!GearScan.onSkyblock()) GuiLib.close() else {
                // This must be set before `open`, because the new mount reads it in its first
                // effect.
                startScroll = scrollTop
                open(tab)
            }
        }
        if (!opened) {
            Chat.chat("§6[SBO] §c" + "That setting is not in this SBO version.")
        }
    }

    /** Opens the guide on [tab]; only on SkyBlock. */
    fun open(tab: String = "loadout") {
        if (!GearScan.onSkyblock()) {
            Chat.chat("§6[SBO] §c" + "The Diana Guide only opens on SkyBlock.")
            return
        }
        // Set before the window opens, since the `chapter` state takes it as its initial value on
        // mount.
        startTab = tab
        // Guide data is fetched again on every open as well as at registration.
        GuideData.fetch()
        GuiLib.open(App, STYLES, title = "SBO Diana Guide")
    }

    fun register() {
        // The command opens the window through the client's scheduler rather than directly from
        // the command callback.
        Register.command("sboguide") { SBOKotlin.mc.schedule { open() } }
        AttributeMenuReader.register()
        ShardStock.register()
        AttributeShopping.register()
        EquipmentReader.register()
        PetReader.register()
        GuideData.fetch()
    }

    private fun NodeBuilder.banner(text: String) {
        div("dg-banner") { span("dg-banner-text") { +text } }
    }

    /** Attribute levels from the cached profile of the current player, if there is one. */
    internal fun cachedAttributeLevels(): Map<String, Int>? =
        ProfileViewerApi.cached(Player.name ?: Player.accountName())?.let { readAttributeLevels(it) }

    /**
     * Attribute levels from [loaded]'s Diana stats, keyed by attribute, or null
     * when the profile doesn't have them.
     */
    private fun readAttributeLevels(loaded: ViewedProfile): Map<String, Int>? {
        // Entries that aren't whole numbers are skipped.
        val element = loaded.stats["diana"]?.get("")?.get("dianaAttributes") ?: return null
        // A `dianaAttributes` value that isn't a JSON object gives null, the same as missing
        // stats.
        return (element as? JsonObject)?.entries?.mapNotNull { (attribute, level) ->
            (level as? JsonPrimitive)?.intOrNull?.let { attribute to it }
        }?.toMap()
    }

    /** The read line under the title: when the data shown was loaded, or the loading state. */
    private fun readText(loading: Boolean, dataAt: Long?, now: Long): String =
        when {
            dataAt != null -> "Updated ${ago(now - dataAt)}" +
                if (loading) ", loading..." else ""
            loading -> "Loading..."
            else -> "Profile not loaded"
        }

    /** A countdown stated plainly: seconds under a minute, minutes and seconds beyond. */
    private fun minutesSeconds(ms: Long): String {
        // Whole seconds, rounded down. 125000 ms gives "2m 5s" and 59999 ms gives "59s".
        val total = ms / 1000
        return if (total >= 60L) "${total / 60}m ${total % 60}s" else "${total}s"
    }

    /** Open or close one Technique section; before any toggle only the first section is open. */
    internal fun toggleSection(guide: DianaGuide, title: String, open: Boolean) {
        // Before the first toggle, the default (first section open) becomes real. With sections A
        // and B, opening B gives {A, B}. With no sections the start is empty.
        val expanded = openSections
            ?: guide.technique.firstOrNull()?.title.let { first -> if (first == null) emptySet() else setOf(first) }
        // Closing a title that isn't open, or opening one that is, leaves the set as it was.
        openSections = if (open) expanded + title else expanded - title
    }
}
