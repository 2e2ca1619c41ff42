package net.selvotec.mod.profileviewer

import kotlin.random.Random
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.ComponentScope
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.tooltip
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.PartyFinderManager
import net.selvotec.mod.partyfinder.api.CategoriesData
import net.selvotec.mod.partyfinder.gui.ago
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.game.World

/**
 * The profile viewer screen. `/sbopv` (with `/spv`, `/sboprofileviewer`,
 * `/sbocheck` and `/sboc`) opens it for a player or the party;
 * `/sbocheckparty` and `/sbocp` open it for the party.
 */
object ProfileViewerGui {
    private val STYLES = listOf(
        "sbo:ui/partyfinder/partyfinder.css",
        "sbo:ui/profileviewer/profileviewer.css",
        "sbo:ui/themes/themes.css",
    )

    private const val KOFI_URL = "https://ko-fi.example/mod-author"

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

    private const val SETS_PAGE = 9
    private const val LOADOUTS_PAGE = 5
    private const val CONTAINER_PAGE = 45
    private const val ENDER_CHEST_PAGES = 9
    private const val BACKPACK_SLOTS = 18
    private const val PAGER_CELLS = 8
    private const val PREVIEW_DELAY_MS = 100L

    private val STORED_TABS = setOf("storage", "pets", "accessories")

    // The loading overlay fills its cells in a fixed shuffled order.
    private const val LOADING_CELLS = 64
    private const val LOADING_DONE_MS = 450L
    /**
     * The seed is fixed and the list is built once, so the loading overlay fills its cells in the
     * same order on every open and every run.
     */
    private val LOADING_ORDER = (0 until LOADING_CELLS).shuffled(Random(7))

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
    private const val API_OFF = "API off"
    private val API_LABELS = mapOf(
        "inventory" to "Inventory",
        "skills" to "Skills",
        "banking" to "Banking",
        "collection" to "Collections",
        "vault" to "Personal Bank and Vault",
        "museum" to "Museum",
    )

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

    private var startName: String? = null
    private var startParty = false

    // The last category that was open and the last search, restored on reopening.
    private var lastCategory: String? = null
    private var lastSearch = ""

    // The party members last reported by the party info listener.
    @Volatile
    private var partyUuids: List<String> = emptyList()

    @Volatile
    private var inParty = false

    private val App: ComponentType<Unit> = component("ProfileViewer") { viewer() }

    fun open(name: String? = null, party: Boolean = false) {
        // The check runs before any state is set, so a refused open keeps the previous start
        // values and search.
        if (!World.isInSkyblock()) {
            SBOKotlin.toast(
                Component.literal("SBO").withStyle(ChatFormatting.GOLD),
                Component.literal("Join Skyblock before opening Profile Viewer!").withStyle(ChatFormatting.RED),
            )
            return
        }
        startName = name
        startParty = party
        // A null name keeps the last search instead of clearing it.
        if (name != null) {
            lastSearch = name
        }
        GuiLib.open(App, STYLES, "SBO Profile Viewer")
    }

    fun register() {
        // Completion offers "party" only for the first argument.
        Register.command(
            "sbopv",
            arrayOf("spv", "sboprofileviewer", "sbocheck", "sboc"),
            "player|party",
            { previous -> if (previous.isEmpty()) listOf("party") else emptyList<String>() },
        ) { args ->
            val arg = args.firstOrNull()
            // With no argument, arg is null, equals returns false, and open(null) runs. "party"
            // matches in any case.
            if (arg.equals("party", ignoreCase = true)) open(null, true) else open(arg)
        }
        Register.command("sbocheckparty", arrayOf("sbocheckp", "sbocp")) {
            open(null, true)
        }
        HypixelModApi.onPartyInfo { isInParty, _, members ->
            inParty = isInParty
            // Dashes are stripped so these match the form ownUuid returns.
            partyUuids = members.map { it.toString().replace("-", "") }
        }
    }

    /**
     * If the display name is null, the account name is used.
     */
    private fun ownName(): String = Player.getName() ?: Player.accountName()

    /**
     * This has the same dash-free form as partyUuids, so the two compare directly.
     */
    private fun ownUuid(): String = Player.getUUIDString().replace("-", "")

    // The type of the party the player is queued for, if they are in the queue.
    private fun queuedType(): String? =
        PartyFinderManager.queuedParty?.takeIf { PartyFinderManager.inQueue }?.partyType

    /**
     * The hidden check applies to whichever of the queued type or last category is found first. A
     * hidden queued type falls through to the first category in the data and never to
     * lastCategory. With no data or no categories the result is "diana".
     */
    private fun startCategory(data: CategoriesData?): String =
        (queuedType() ?: lastCategory)?.takeIf { it !in ViewerLayout.HIDDEN_CATEGORIES }
            ?: data?.categories?.firstOrNull()?.id
            ?: "diana"

    /** A faded tag naming which APIs were off. The tip says which data is
     *  old and since when. */
    private fun apiOffTag(node: NodeBuilder, profile: ViewedProfile, now: Long) {
        // No tag is added when every API was on.
        if (profile.apisOff.isEmpty()) return
        // A single API is named, so ["skills"] gives "Skills API off". Several give only a count,
        // such as "2 APIs off", and the tooltip lists each one. An unknown key is shown as its raw
        // string.
        val label = if (profile.apisOff.size == 1) {
            val first = API_LABELS[profile.apisOff[0]] ?: profile.apisOff[0]
            "$first $API_OFF"
        } else {
            "${profile.apisOff.size} APIs off"
        }
        node.tooltip(
            { apiOffInfo(this, profile, now) },
            "bottom",
            className = "pf-tip",
        ) { +label }
    }

    private fun apiOffInfo(node: NodeBuilder, profile: ViewedProfile, now: Long) {
        node.div("pf-tip-title") { +"The API was off" }
        profile.apisOff.forEach { api ->
            node.div("pf-tip-text") {
                // Skill age comes from the old inventory snapshot, and every other API uses
                // savedAt. A null time gives the "No older data" text.
                val oldAt = if (api == "skills") profile.oldInv?.time else profile.savedAt
                +apiOffText(api, oldAt, now)
            }
        }
    }

    private fun apiOffText(api: String, oldAt: Long?, now: Long): String {
        val age = oldAt?.let { "from ${ago(it, now)}" }
        // "vault" always gives the no-older-data text, whatever age is passed.
        return when (api) {
            "inventory" -> if (age != null) "Items and the stats from them are $age." else "No older data, so items, the stats from them and most of the networth can't be seen."
            "skills" -> if (age != null) "Skill levels are $age." else "No older data, so skill levels can't be seen."
            "banking" -> if (age != null) "The shared bank is $age, in the networth too." else "No older data, so the shared bank is missing, in the networth too."
            "vault" -> "No older data, so the networth is missing the personal vault."
            else -> if (age != null) "Data is $age." else "No older data."
        }
    }

    private fun profileBar(
        node: NodeBuilder,
        profile: ViewedProfile,
        name: String,
        loading: Boolean,
        now: Long,
        favorite: Boolean,
        onStar: () -> Unit,
        onRefresh: () -> Unit,
    ) {
        node.div("pv-profile") {
            div("pv-nameline") {
                button(if (favorite) "★" else "☆", "toggle") { onStar() }
                +name
                // While loading, the class marks the button disabled and the click handler also
                // ignores it, so no second refresh starts.
                button("↻", if (loading) "refresh disabled" else "refresh") {
                    if (!loading) onRefresh()
                }
                apiOffTag(this, profile, now)
            }
        }
    }

    private fun generalBox(node: NodeBuilder, profile: ViewedProfile, data: CategoriesData) {
        node.div("pv-general-box") { generalStats(profile, data) }
    }
}
