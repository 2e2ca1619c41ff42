/*
 * Renders the Magic Find and Tracking tabs as a table of stat sources, each marked have, partial,
 * missing, unknown or reminder, with a total set against a guide max. mfRows builds the rows from
 * the config's sources by checking profile data, the /stats reading, scanned gear, owned items and
 * event task levels in turn. It then appends /stats lines that no source claimed. StatSourcesView
 * turns those rows into a total, a max and a live total, then draws the toolbar, an optional
 * per-mob section and the sortable source list. Sort, direction and filter live in useState, while
 * the section open flags are also written back to MfSections.of(config.tab).
 */
package net.selvotec.mod.diana.guide.tabs

import java.lang.management.ManagementFactory
import java.util.Locale
import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.details
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.tooltip
import net.selvotec.mod.diana.guide.DianaGuide
import net.selvotec.mod.diana.guide.GearScan
import net.selvotec.mod.diana.guide.GuideApi
import net.selvotec.mod.diana.guide.GuideGui
import net.selvotec.mod.diana.guide.MfSource
import net.selvotec.mod.diana.guide.PET_TIERS
import net.selvotec.mod.diana.guide.ScannedSlot
import net.selvotec.mod.diana.guide.SlotState
import net.selvotec.mod.diana.guide.ago
import net.selvotec.mod.diana.guide.attributes.AttrRow
import net.selvotec.mod.diana.guide.attributes.AttributeShopping
import net.selvotec.mod.diana.guide.attributes.ATTRIBUTE_SHARDS
import net.selvotec.mod.diana.guide.attributes.attrRows
import net.selvotec.mod.diana.guide.menus.BestiaryMob
import net.selvotec.mod.diana.guide.menus.BestiaryReader
import net.selvotec.mod.diana.guide.menus.EventTasksReader
import net.selvotec.mod.diana.guide.menus.MenuGuide
import net.selvotec.mod.diana.guide.menus.StatRead
import net.selvotec.mod.diana.guide.menus.StatsMenuReader
import net.selvotec.mod.diana.guide.menus.TaskRead
import net.selvotec.mod.utils.game.ItemPrices

/**
 * Group for /stats lines that no guide source claimed; rowTotal configs leave this group out of
 * both the total and the max.
 */
private const val OTHER_GROUP = "Other sources in /stats"

/** Group label for sources that only count sometimes. Excluded from totals. */
private const val SOMETIMES_GROUP = "Only sometimes"

/**
 * JVM start time in epoch millis from the runtime MX bean; menuButton compares each menu's read
 * time against it.
 */
private val GAME_STARTED_AT = ManagementFactory.getRuntimeMXBean().startTime

/**
 * Without rowTotal, the shown total comes from the /stats reading, or from the rows when profile
 * data is used, not from adding every row.
 */
val MAGIC_FIND = StatConfig(
    "Magic Find", "MF", "mf", StatsMenuReader.magicFind,
    { it.magicFind.sources }, { it.magicFind.max },
    listOf(
        StatMenu(MenuGuide.MAGIC_FIND, "Update Magic Find", "/stats", "until Flat Bonuses") { StatsMenuReader.magicFind.readAt },
        StatMenu(MenuGuide.EVENT_TASKS, "Update Event Tasks", "/sblevel",
            "until the Event Tasks for the Carnival perk and the stews") { EventTasksReader.readAt },
    ),
    true, true, true,
)

/**
 * Sets rowTotal, so the Tracking total and guide max are both added up from its own rows rather
 * than taken from /stats.
 */
val TRACKING = StatConfig(
    "Tracking", "Tracking", "tracking", StatsMenuReader.tracking,
    { it.tracking.sources }, { it.tracking.max },
    listOf(
        StatMenu(MenuGuide.TRACKING, "Update Tracking", "/stats", "until the Tracking Flat Bonuses") { StatsMenuReader.tracking.readAt },
        StatMenu(MenuGuide.EVENT_TASKS, "Update Event Tasks", "/sblevel",
            "until the Event Tasks for the Carnival perk") { EventTasksReader.readAt },
    ),
    rowTotal = true,
)

/**
 * Props are destructured positionally, so their order must match MfProps. Each render rebuilds
 * every row from the current readings, then derives total, max and live total from the unfiltered
 * list, so the Missing filter changes only what is listed.
 */
private val StatSourcesView: ComponentType<MfProps> = component("DianaStatSources") { (config, guide, scanned, anywhere, owned, now): MfProps ->
    var sort by useState<MfSort?>(null)
    // 1 is the first direction and -1 the reverse; sorted multiplies each comparison by it.
    var dir by useState(1)
    var missingOnly by useState(false)
    val reader = config.reader
    val all = mfRows(config, guide, scanned, owned, anywhere)
    val rows = if (missingOnly) all.filter { it.state == MfState.MISSING || it.state == MfState.PARTIAL || it.state == MfState.UNKNOWN } else all
    // Rows scoped to one mob type are left out here and added only in the per-mob sums; the Only
    // sometimes group never counts.
    val counted = all.filter { it.state.counts && it.scope == null && it.group != SOMETIMES_GROUP }
    // Profile figures win only when some source maps to a profile id, profile data has loaded, and
    // /stats is not the newer reading.
    val fromProfile = config.sources(guide).any { it.api != null } && GuideApi.dataAt != null && !statsNewer(reader)
    // For example, a /stats total of 200 plus extra rows worth 15 gives 215. A profile-based
    // reading, or no reading at all, falls back to summing the counted rows.
    val total = if (config.rowTotal) {
        counted.filter { it.group != OTHER_GROUP }.sumOf { it.value }
    } else {
        reader.total?.takeIf { !fromProfile }?.let { it + counted.filter { row -> row.extra }.sumOf { row -> row.value } }
            ?: counted.sumOf { it.value }
    }
    // The /stats reading plus what it does not list, used for the per mob totals
    val liveTotal = reader.total?.let { it + counted.filter { row -> row.extra }.sumOf { row -> row.value } } ?: total
    // For rowTotal, each lasting row adds the larger of its full or guide value and what it
    // currently gives. A row with full 10 that gives 12 adds 12.
    val max = if (config.rowTotal) {
        all.filter { it.scope == null && it.group != SOMETIMES_GROUP && it.group != OTHER_GROUP }
            .sumOf { maxOf(it.full ?: it.guideValue, if (it.state.counts) it.value else 0.0) }
    } else {
        config.max(guide)
    }
    val readAt = reader.readAt
    // The open flags start from the stored section state, and each toggle updates both the local
    // state and that stored state.
    val sections = MfSections.of(config.tab)
    var perMobOpen by useState(sections.perMob)
    var sourcesOpen by useState(sections.sources)

    div("dg-toolbar") {
        // When reading from /stats, the tooltip lists its lines in descending order plus the extra
        // rows marked as not in /stats; otherwise it lists the counted rows.
        val totalParts = if (!fromProfile && !config.rowTotal) {
            reader.sources.orEmpty().toList().sortedByDescending { it.second }.map { (name, value) -> name to value } +
                counted.filter { it.extra }.map { "${it.name} (not in /stats)" to it.value }
        } else {
            counted.asSequence().filter { !config.rowTotal || it.group != OTHER_GROUP }
                .sortedByDescending { it.value }.map { it.name to it.value }.toList()
        }
        breakdown(
            "${config.label} from ${if (config.rowTotal) "your sources" else if (fromProfile) "your profile" else "/stats"}",
            totalParts.map { it.first to "+${number(it.second)}" },
            number(total),
        ) {
            // Gets the done style once the total reaches the max.
            span("dg-stat${if (total >= max) " done" else ""}") {
                span("dg-stat-name") { +"${config.label} " }
                +"${number(total)} of ${number(max)} guide max"
            }
        }
        val maxInfo = "The guide max adds every ${config.label} source that always counts at its guide value. " +
            "Sources that only count sometimes like a Beacon, a Century Cake or a mayor perk are left out." +
            if (guide.tracking.scenarios.isNotEmpty() && config.tab == "tracking")
                " The guide totals above count them, so they are higher." else ""
        span("dg-hint dg-grow", title = if (config.rowTotal) maxInfo else null) {
            +when {
                config.rowTotal -> "Your lasting sources added up. Hover for how the max is counted."
                fromProfile -> "From your SBO profile. Update ${config.label} reads /stats right away."
                readAt == null && reader.sources != null -> "Only partly read. Open Flat Bonuses for every source."
                readAt == null -> "Not read yet. Open Flat Bonuses in /stats once with Group By Category and Flatten Stats Menu off."
                !reader.complete -> "Read ${ago(now - readAt)}. Open Flat Bonuses too for every source."
                else -> "Read from /stats ${ago(now - readAt)}."
            }
        }
    }

    // Only configs with perMob set get the per-mob section.
    if (config.perMob) {
        details("Magic Find per mob", perMobOpen, { perMobOpen = it; sections.perMob = it },
            className = "dg-article dg-mf-part", key = "permob") {
            perMob(guide, all, liveTotal, now)
        }
    }

    details("Sources", sourcesOpen, { sourcesOpen = it; sections.sources = it },
        className = "dg-article dg-mf-part", key = "sources") {
        div("dg-toolbar dg-part-bar") {
            button(if (!missingOnly) "dg-filter on" else "dg-filter", onClick = { missingOnly = false }) { +"All" }
            button(if (missingOnly) "dg-filter on" else "dg-filter", onClick = { missingOnly = true }) { +"Missing or unknown" }
            div("dg-grow")
            config.menus.forEach { menuButton(it, config.tab) }
        }
        div("dg-mf-row head") {
            MfSort.entries.forEach { key ->
                val active = sort == key
                // A numeric key gets the num style, and the active key shows an arrow for the
                // current direction.
                button("dg-sort${if (key.numeric) " num" else ""}${if (active) " on" else ""}",
                    key = key.name,
                    onClick = {
                        // First click sorts, second flips the direction, third goes back to the groups
                        if (sort != key) { sort = key; dir = key.firstDir }
                        else if (dir == key.firstDir) dir = -dir
                        else sort = null
                    }) {
                    +(key.label(config.short) + if (active) (if (dir == 1) " \u25b2" else " \u25bc") else "")
                }
            }
        }
        // Copied into a local val, because a delegated state property cannot be smart cast to
        // non-null.
        val current = sort
        if (current == null) {
            // groupBy keeps the order in which each group first appears, so groups follow the
            // source order and the appended Other group comes last.
            rows.groupBy { it.group }.forEach { (group, list) ->
                div("dg-section", key = "group:$group") {
                    +group
                    if (group == SOMETIMES_GROUP) span("dg-hint") { +"not in the total" }
                }
                list.forEach { mfRow(it, config) }
            }
        } else {
            sorted(rows, current, dir).forEach { mfRow(it, config) }
        }
        // Shown whenever the listed rows are empty, whichever filter is on.
        if (rows.isEmpty()) div("dg-hint") { +"Nothing missing. Your ${config.label} matches the guide." }
    }
}

fun NodeBuilder.magicFindTab(guide: DianaGuide, scanned: List<ScannedSlot>, anywhere: List<ScannedSlot>, owned: Set<String>?, now: Long) {
    StatSourcesView(MfProps(MAGIC_FIND, guide, scanned, anywhere, owned, now))
}

/**
 * Shows the guide's scenario totals before the shared sources view.
 */
fun NodeBuilder.trackingTab(guide: DianaGuide, scanned: List<ScannedSlot>, anywhere: List<ScannedSlot>, owned: Set<String>?, now: Long) {
    div("dg-toolbar") {
        guide.tracking.scenarios.forEach { scenario ->
            span("dg-stat", key = scenario.name, title = scenario.info) {
                span("dg-stat-name") { +"${scenario.name} " }
                +scenario.value
            }
        }
        span("dg-hint", title = "What the guide reaches in each case. Hover a total for what it counts.") { +"guide totals" }
    }
    StatSourcesView(MfProps(TRACKING, guide, scanned, anywhere, owned, now))
}

private fun NodeBuilder.menuButton(menu: StatMenu, tab: String) {
    // Flagged as due until the menu has been read since the game started
    val readThisSession = menu.readAt()?.let { it >= GAME_STARTED_AT } ?: false
    // Off SkyBlock the button is disabled and never flagged as due. A click starts the menu path
    // and reopens this tab when the guide finishes.
    button(
        if (!readThisSession && GearScan.onSkyblock()) "dg-update-due" else null,
        key = menu.label,
        title = if (GearScan.onSkyblock()) "Opens ${menu.command} and outlines where to click ${menu.until}. Reading it updates this list"
            else "Join SkyBlock to open ${menu.command}",
        disabled = !GearScan.onSkyblock(),
        onClick = { MenuGuide.start(menu.path) { GuideGui.open(tab) } },
    ) {
        +menu.label
    }
}

/**
 * True when there is a /stats reading and GuideApi.fresher does not report profile data as newer
 * than it.
 */
private fun statsNewer(reader: StatRead) = reader.sources != null && !GuideApi.fresher(reader.readAt)

/**
 * Lowercases, drops apostrophes and turns spaces into underscores, so "Al's Task" becomes
 * "als_task".
 */
private fun perkKey(name: String) = name.lowercase().replace("'", "").replace(' ', '_')

/** Cost of an attribute level: shards needed times the shard price. */
private fun attrCoins(row: AttrRow): Long? {
    // No known shard price means no cost.
    val price = row.price ?: return null
    // A missing or zero shard count falls back to the total shards listed for the rarity. An empty
    // list gives 0, which the next line turns into null.
    val shards = row.shards?.takeIf { it > 0 } ?: ATTRIBUTE_SHARDS[row.attr.rarity].orEmpty().sum()
    // For example, 5 shards at 1000 coins gives 5000; a zero product returns null.
    return (shards * price).takeIf { it > 0 }
}

/**
 * Finds the scanned slot that matches the source's slot key; an unseen or unreadable slot is
 * unknown.
 */
private fun slotState(source: MfSource, scanned: List<ScannedSlot>): MfState {
    val slot = scanned.firstOrNull { it.slot.key == source.slot }
    return when {
        slot == null || slot.state == SlotState.UNKNOWN -> MfState.UNKNOWN
        slot.state == SlotState.MISSING -> MfState.MISSING
        // An enchanted source needs at least its level, or 1 when none is given, of that enchant
        // on the piece.
        source.enchant != null ->
            if ((slot.enchants?.get(source.enchant) ?: 0) >= (source.level ?: 1)) MfState.HAVE else MfState.MISSING
        else -> MfState.HAVE
    }
}

/**
 * Lists each Bestiary mob with the Bestiary bonus, what only counts against that mob, and their
 * sum with the live /stats total passed in.
 */
private fun NodeBuilder.perMob(guide: DianaGuide, all: List<MfRow>, total: Double, now: Long) {
    val apiTiers = GuideApi.bestiary
    // The profile Bestiary is used only when it is fresher than the last /bestiary reading.
    val fromProfile = apiTiers != null && GuideApi.fresher(BestiaryReader.readAt)
    val mobs = if (fromProfile) {
        guide.bestiary.associate { mob ->
            val tier = apiTiers!![mob.key] ?: 0
            // Magic Find is tier times the per-tier value. Tier 4 at 2 per tier gives 8, out of 20
            // at a max tier of 10.
            mob.name to BestiaryMob(tier, tier * mob.magicFindPerTier, mob.maxTier * mob.magicFindPerTier, mob.types)
        }
    } else {
        BestiaryReader.mobs
    }
    // Attribute shards that only count against one mob type
    val fortunes = attrRows(guide, AttributeShopping.profileLevels)
        .filter { it.attr.magicFindAgainst != null && (it.level ?: 0) > 0 }
    val readAt = BestiaryReader.readAt
    div("dg-toolbar dg-part-bar") {
        span("dg-hint dg-grow") {
            +when {
                fromProfile -> "/stats plus Bestiary plus what only counts against the mob. Bestiary from your SBO profile."
                readAt == null -> "Open the Mythological Creatures in /bestiary once."
                else -> "/stats plus Bestiary plus what only counts against the mob. Bestiary read ${ago(now - readAt)}."
            }
        }
        menuButton(StatMenu(MenuGuide.BESTIARY, "Update Bestiary", "/bestiary", "until the Mythological Creatures") { BestiaryReader.readAt }, "mf")
    }
    // Returns after the toolbar, so the update button still shows when nothing has been read.
    if (mobs.isNullOrEmpty()) return
    div("dg-mob-row head", key = "mob:head") {
        span { +"Mob" }
        span { +"Types" }
        span("dg-value") { +"Bestiary" }
        span("dg-value", title = "Magic Find not in /stats that only counts against this mob, like the Daedalus Blade or the Carnival perk") { +"Mob only" }
        span("dg-value") { +"Total" }
    }
    mobs.forEach { (name, mob) ->
        val scoped = all.filter { row -> row.state.counts && row.scope != null && mob.types.any { it.equals(row.scope, true) } }
            .map { it.name to it.value } +
            fortunes.filter { row -> mob.types.any { it.equals(row.attr.magicFindAgainst, true) } }
                .map { "${it.attr.name} Shard (Level ${it.level})" to (it.level ?: 0) * it.attr.magicFindPerLevel }
        val extras = scoped.sumOf { it.second }
        // Only set while the Bestiary is below its highest tier
        val max = mob.maxMagicFind?.takeIf { it > mob.magicFind }
        div("dg-mob-row${if (max != null) " low" else ""}", key = "mob:$name") {
            span("dg-name") { +name }
            span("dg-hint") { +mob.types.filter { it != "Mythological" }.joinToString(", ") }
            val bestiaryParts = listOfNotNull(
                "Tier" to mob.tier.toString(),
                "Magic Find" to "+${number(mob.magicFind)}",
                if (mob.tier > 0) "Per tier" to "+${number(mob.magicFind / mob.tier)}" else null,
                mob.maxMagicFind?.let { "At the highest tier" to "+${number(it)}" },
            )
            // A null sum leaves the Total line out of this tooltip.
            breakdown("$name Bestiary", bestiaryParts, null) {
                span("dg-value") { +("+" + number(mob.magicFind) + (max?.let { " of ${number(it)}" } ?: "")) }
            }
            breakdown("Only against $name", scoped.map { it.first to "+${number(it.second)}" }, number(extras)) {
                span("dg-value") { +"+${number(extras)}" }
            }
            // For example, a live total of 200, a Bestiary bonus of 8 and 15 mob-only gives 223.
            val sum = total + mob.magicFind + extras
            val sumParts = listOf("/stats" to total, "Bestiary" to mob.magicFind) + scoped
            breakdown("Magic Find against $name", sumParts.map { it.first to "+${number(it.second)}" }, number(sum)) {
                span("dg-value total") { +number(sum) }
            }
        }
    }
}

/** Hover tooltip listing the parts that add up to the anchor's number. */
private fun NodeBuilder.breakdown(title: String, parts: List<Pair<String, String>>, sum: String?, anchor: NodeBuilder.() -> Unit) {
    tooltip({
        div("dg-bd-title") { +title }
        // An empty list still shows one Nothing row, so the tooltip never holds only a title.
        if (parts.isEmpty()) {
            div("dg-bd-row") { span("dg-bd-name") { +"Nothing" } }
        }
        parts.forEachIndexed { i, (name, value) ->
            div("dg-bd-row", key = "part$i") {
                span("dg-bd-name") { +name }
                span("dg-bd-value") { +value }
            }
        }
        // A null sum omits the Total row.
        sum?.let {
            div("dg-bd-row sum") {
                span("dg-bd-name") { +"Total" }
                span("dg-bd-value") { +it }
            }
        }
    }, "left", className = "dg-bd", anchor = anchor)
}

private fun sorted(rows: List<MfRow>, sort: MfSort, dir: Int): List<MfRow> {
    // Every key for one sort kind has the same type, which makes the unchecked cast below hold.
    val key: (MfRow) -> Comparable<*>? = when (sort) {
        MfSort.NAME -> { r -> r.name.lowercase() }
        MfSort.FROM -> { r -> r.from }
        MfSort.VALUE -> { r -> r.value }
        MfSort.STATUS -> { r -> r.state.ordinal }
        MfSort.PRICE -> { r -> r.price }
        MfSort.PER_VALUE -> { r -> r.perMf }
    }
    // Nulls last, so a missing price does not jump to the top
    val (known, unknown) = rows.partition { key(it) != null }
    @Suppress("UNCHECKED_CAST")
    val ordered = known.sortedWith { a, b -> (key(a) as Comparable<Any>).compareTo(key(b) as Any) * dir }
    return ordered + unknown
}

private fun NodeBuilder.mfRow(row: MfRow, config: StatConfig) {
    // Buying is offered only on SkyBlock, since the search needs the game menus.
    val buy = row.buy?.takeIf { GearScan.onSkyblock() }
    div(
        "dg-mf-row${if (buy != null) " buy" else ""}",
        key = "${row.group}:${row.name}",
        title = buy?.let { if (it.startsWith("bz ")) "Search it on the bazaar" else "Search it on the auction house" },
        onClick = buy?.let { search -> { MenuGuide.follow(search) { GuideGui.open(config.tab) } } },
    ) {
        div("dg-mf-name") {
            span("dg-name") { +row.name }
            if (config.scopeTags) {
                span("dg-mf-scope${if (row.scope != null) " only" else ""}",
                    title = if (row.scope != null) "Only counts against ${row.scope} mobs and is not in /stats" else "Counts against every mob") {
                    +(row.scope ?: "All mobs")
                }
            }
        }
        span("dg-hint") { +row.from }
        span("dg-value") { +("+" + number(row.value)) }
        // The chip style is the lowercased state name.
        span("dg-chip ${row.state.name.lowercase()}",
            title = when {
                row.state == MfState.PARTIAL -> "You have it but not maxed yet"
                row.state == MfState.UNKNOWN && row.from.startsWith("/") ->
                    "Not read yet. Press the Update button or open ${row.from} before you buy it."
                row.state == MfState.UNKNOWN -> "Not known yet. Check it in game before you buy it."
                else -> null
            }) {
            +when (row.state) {
                MfState.HAVE -> "\u2713 Have"
                MfState.PARTIAL -> number(row.value) + "/" + number(row.full ?: row.guideValue)
                MfState.MISSING -> "Missing"
                MfState.UNKNOWN -> "? Unknown"
                MfState.SOMETIMES -> "Reminder"
            }
        }
        span("dg-value${if (buy != null) " dg-buy" else ""}", title = row.priceNote) {
            +when {
                row.state == MfState.PARTIAL && row.grind -> "Grind"
                row.state != MfState.MISSING && row.state != MfState.UNKNOWN -> "-"
                row.price != null -> short(row.price.toDouble()) + if (buy != null) " \u203a" else ""
                row.grind -> "Grind"
                else -> row.obtain ?: "-"
            }
        }
        span("dg-value") { +(row.perMf?.let { short(it) } ?: "-") }
    }
}

/**
 * Each guide source becomes one row through the first branch that applies: profile ownership, a
 * profile value, a /stats line, a sometimes item, a sometimes reminder, a worn slot, an event
 * task, or else unknown. It then applies partial state and a price. usedStats collects every
 * /stats line a source claims, so only unclaimed lines become Other rows.
 */
fun mfRows(
    config: StatConfig,
    guide: DianaGuide,
    scanned: List<ScannedSlot>,
    owned: Set<String>?,
    /** Items found anywhere, used where the worn slot does not have the piece. */
    anywhere: List<ScannedSlot> = emptyList(),
): List<MfRow> {
    // A slot with nothing worn falls back to a piece found elsewhere, otherwise the worn reading stands
    val items = scanned.map { worn ->
        if (worn.state != SlotState.HAVE) {
            // Only a held piece in the same slot replaces the worn reading.
            anywhere.firstOrNull { it.slot.key == worn.slot.key && it.state == SlotState.HAVE } ?: worn
        } else {
            worn
        }
    }
    val read = config.reader.sources
    val attrs = attrRows(guide, AttributeShopping.profileLevels)
    val statsIsFresh = statsNewer(config.reader)
    // With a newer /stats reading, the profile values of sources that have a /stats line are ignored
    val apiTracking = GuideApi.tracking?.takeIf { !statsIsFresh }
    val usedStats = HashSet<String>()
    val rows = config.sources(guide).map { source ->
        var value = source.value
        // Counted but not a line in /stats, so it adds on top of the reading
        var extra = false
        // Sources with a /stats line ignore profile values once /stats is newer, unless they are
        // profileFirst.
        val apiValues = if (source.stats != null && !source.profileFirst) apiTracking else GuideApi.tracking
        // Ids are joined by "|" and their values summed, with missing ids counting 0.
        val apiValue = source.api?.let { ids ->
            apiValues?.let { values -> ids.split("|").sumOf { values[it] ?: 0.0 } }
        }
        // Lines are claimed here even when the state comes from the profile, so they never repeat
        // under Other.
        source.stats?.split("|")?.let { names ->
            read?.keys?.filter { name ->
                names.any { if (source.exact) name.equals(it, true) else name.contains(it, true) }
            }?.let { usedStats.addAll(it) }
        }

        val profileState = when {
            // Sometimes sources, and sources with a fresh /stats line, skip profile ownership.
            source.sometimes || source.stats != null && statsIsFresh -> null
            source.item != null && owned != null -> if (owned.contains(source.item)) MfState.HAVE else MfState.MISSING
            // The pet counts at this rarity or higher
            source.pet != null -> GuideApi.pets?.let { pets ->
                val min = PET_TIERS.indexOf(source.petTier ?: "COMMON")
                if (pets.any { it.type == source.pet && PET_TIERS.indexOf(it.tier) >= min }) MfState.HAVE else MfState.MISSING
            }
            source.petHeld != null -> GuideApi.pets?.let { pets ->
                if (pets.any { it.heldItem?.contains(source.petHeld) == true }) MfState.HAVE else MfState.MISSING
            }
            // A missing required level counts as 0, so any recorded level passes.
            source.skill != null -> GuideApi.skills?.get(source.skill)?.let { level ->
                if (level >= (source.skillLevel ?: 0)) MfState.HAVE else MfState.MISSING
            }
            else -> null
        }

        val (state, from) = if (profileState != null) {
            // The profile value replaces the guide value only when it is held and positive.
            if (profileState == MfState.HAVE && apiValue != null && apiValue > 0.0) value = apiValue
            profileState to "Profile"
        } else if (apiValue != null) {
            if (apiValue > 0.0) value = apiValue
            (if (apiValue > 0.0) MfState.HAVE else if (source.sometimes) MfState.SOMETIMES else MfState.MISSING) to "Profile"
        } else if (source.stats != null) {
            val names = source.stats.split("|")
            // Takes the first /stats line matching any of the names, by exact name or by substring
            // as the source asks.
            val hit = read?.entries?.firstOrNull { (name, _) ->
                names.any { if (source.exact) name.equals(it, true) else name.contains(it, true) }
            }
            hit?.let {
                usedStats.add(it.key)
                value = it.value
            }
            // Not listed in /stats, but the worn item may still have it
            val onItem = if (hit == null && source.slot != null) slotState(source, items) else null
            when {
                hit != null -> MfState.HAVE to "/stats"
                // Counted on top of /stats, since it is not one of its lines.
                onItem == MfState.HAVE -> {
                    extra = true
                    MfState.HAVE to "Item"
                }
                source.sometimes -> MfState.SOMETIMES to "/stats"
                // No reading: what is worn still answers, anything else waits for /stats
                read == null -> (onItem ?: MfState.UNKNOWN) to "/stats"
                else -> (if (config.reader.complete) MfState.MISSING else MfState.UNKNOWN) to "/stats"
            }
        } else if (source.sometimes && source.item != null) {
            (if (owned == null) MfState.UNKNOWN else if (owned.contains(source.item)) MfState.HAVE else MfState.MISSING) to "Item"
        } else if (source.sometimes) {
            MfState.SOMETIMES to (source.from ?: "Guide")
        } else if (source.slot != null) {
            // Without an enchant the piece counts with the value it shows
            if (source.enchant == null) {
                // The slot's shown Magic Find replaces the guide value when it parses as a number.
                items.firstOrNull { it.slot.key == source.slot }?.magicFind?.toDoubleOrNull()?.let { value = it }
            }
            slotState(source, items) to "Item"
        } else if (source.task != null) {
            val menuTask = EventTasksReader.find(source.task)
            val max = source.maxLevel
            // The profile perk level is used unless the menu was read more recently
            val api = if (max != null) GuideApi.perks?.get(perkKey(source.task)) else null
            // The profile perk level wins when the menu has no task or the profile is fresher.
            val useApi = menuTask == null || GuideApi.fresher(EventTasksReader.readAt)
            // Builds a task read from the profile level, done once it reaches the max.
            val task = if (max != null && api != null && useApi) TaskRead(api >= max, api, max) else menuTask
            // An identity check tells whether the profile read or the menu read was used, which
            // picks the From label.
            val apiSource = task !== menuTask
            val level = task?.level
            val maxLevel = task?.max
            // Unscoped tasks are not /stats lines, so they add on top of the reading.
            extra = source.scope == null
            val taskState = when {
                task == null -> MfState.UNKNOWN
                task.done -> MfState.HAVE
                // Partly levelled tasks count their share per level
                level != null && maxLevel != null && level > 0 -> {
                    // For example, a 10 value task at level 3 of 5 gives 6.
                    value = source.value * level / maxLevel
                    MfState.HAVE
                }
                else -> MfState.MISSING
            }
            taskState to (if (apiSource) "Profile" else "/sblevel")
        } else {
            MfState.UNKNOWN to "Not in /stats"
        }

        // Held but below its full value: not maxed yet
        val rowState = if (state == MfState.HAVE && source.full != null && value < source.full) MfState.PARTIAL else state

        // Links the row to its attribute shard, whose price is the shard cost.
        val attr = source.attribute?.let { key -> attrs.firstOrNull { it.attr.key == key } }
        // Only what is missing or unknown gets a price
        val price = when {
            rowState != MfState.MISSING && rowState != MfState.UNKNOWN -> null
            source.fixedPrice != null -> source.fixedPrice
            attr != null -> attrCoins(attr)
            else -> source.price?.let { ItemPrices.getItemPrice(it).takeIf { p -> p > 0 } }
        }
        // Fixed-price rows get no search. Shards are searched on the bazaar, and items on the
        // bazaar or auction house by the item name.
        val buy = if (price == null || source.fixedPrice != null) null else
            attr?.let { "bz ${it.attr.name} Shard" } ?:
                source.price?.let { "${if (ItemPrices.onBazaar(it)) "bz" else "ahs"} ${source.buy ?: source.name}" }
        // The guide value and full value are kept so the chip and max can show progress.
        MfRow(source.name, source.group, from, value, rowState, price, source.grind, source.scope, extra, buy, source.priceNote, source.obtain, source.value, source.full)
    }
    // Lines in /stats that no guide source claimed
    return rows + read.orEmpty().filterKeys { it !in usedStats }.map { (name, value) ->
        MfRow(name, OTHER_GROUP, "/stats", value, MfState.HAVE, null)
    }
}

/**
 * Whole values print without decimals, others with one decimal using Locale.ROOT, so 12.34 gives
 * "12.3".
 */
private fun number(value: Double) =
    if (value % 1.0 == 0.0) value.toLong().toString() else "%.1f".format(Locale.ROOT, value)

/**
 * For example, 1500000 gives "1.5M" and 2340000000 gives "2.34B", while values below 1000 are
 * truncated to whole numbers.
 */
private fun short(value: Double) = when {
    value >= 1_000_000_000 -> "%.2fB".format(Locale.ROOT, value / 1_000_000_000)
    value >= 1_000_000 -> "%.1fM".format(Locale.ROOT, value / 1_000_000)
    value >= 1_000 -> "%.1fk".format(Locale.ROOT, value / 1_000)
    else -> value.toLong().toString()
}
