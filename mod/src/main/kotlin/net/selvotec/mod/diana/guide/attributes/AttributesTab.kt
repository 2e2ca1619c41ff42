package net.selvotec.mod.diana.guide.attributes

import java.util.Locale

import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.span
import net.selvotec.mod.diana.guide.DianaGuide
import net.selvotec.mod.diana.guide.GearScan
import net.selvotec.mod.diana.guide.GuideApi
import net.selvotec.mod.diana.guide.GuideGui
import net.selvotec.mod.diana.guide.ago
import net.selvotec.mod.diana.guide.menus.MenuGuide
import net.selvotec.mod.utils.game.ItemPrices

const val ATTRIBUTE_MAX_LEVEL = 10
/** How many shards one level of this attribute costs, based on its rarity. */
val ATTRIBUTE_SHARDS = mapOf(
    "common" to listOf(1, 3, 5, 6, 7, 8, 10, 14, 18, 24),
    "uncommon" to listOf(1, 2, 3, 4, 5, 6, 7, 8, 12, 16),
    "rare" to listOf(1, 2, 3, 3, 4, 4, 5, 6, 8, 12),
    "epic" to listOf(1, 1, 2, 2, 3, 3, 4, 4, 5, 7),
    "legendary" to listOf(1, 1, 1, 2, 2, 2, 3, 3, 4, 5),
)

private val AttributesView = component<AttrProps>("DianaAttributes") { props ->
    val (guide, profileLevels, now) = props
    var filter by useState(AttrFilter.ALL)
    var notMaxed by useState(false)
    val all = attrRows(guide, profileLevels)
    fun fits(row: AttrRow) = when (filter) {
        AttrFilter.ALL -> true
        AttrFilter.MUST -> row.attr.priority == "must"
        AttrFilter.SHOULD -> row.attr.priority == "should"
        AttrFilter.CAN -> row.attr.priority == "can"
    }
    val rows = all.filter {
        // The priority filter and the not-maxed toggle apply together.
        fits(it) && (!notMaxed || !it.maxed)
    }
    // Even a single known level hides the not-loaded banner.
    val known = all.any { it.level != null }
    val readAt = AttributeMenuReader.readAt
    val boxAt = ShardStock.readAt
    // This uses all rows, not the filtered ones, so the banner ignores the filter buttons.
    val toSyphon = all.filter { it.stock > 0 && it.level != null && !it.maxed }
    // Only the filtered rows are summed, which matches the "To max (filter)" label.
    val coins = rows.mapNotNull { it.coins }.sum()

    if (!known) {
        div("dg-banner") {
            span("dg-banner-text") {
                +("Attribute levels are not loaded. They come from your SBO profile. For a live " +
                        "read go through every page of /attributemenu.")
            }
        }
    }
    if (AttributeMenuReader.missed) {
        div("dg-banner bad") {
            span("dg-banner-text") {
                +("A syphon changed more attributes than chat listed. Press Update Attributes " +
                        "and turn every page so all levels are right.")
            }
        }
    }
    // Spent and bought but not yet syphoned. They already count as had, this names the ones to attune.
    if (toSyphon.isNotEmpty()) {
        div("dg-banner") {
            span("dg-banner-text") {
                +("Shards to syphon: " +
                        toSyphon.joinToString(", ") { "${it.attr.name} (${ShardStock.where(it.attr.key)})" } +
                        ". They already count as had below.")
            }
        }
    }
    div("dg-toolbar") {
        span("dg-stat") {
            span("dg-stat-name") { +"Maxed " }
            +"${all.count { it.maxed }} of ${all.size}"
        }
        span("dg-stat") {
            span("dg-stat-name") { +"To max (${filter.label}) " }
            +(if (coins > 0) shortCoins(coins.toDouble()) else "-")
        }
        div("dg-grow")
        // Guides through every menu page, then reopens this tab, see MenuGuide.
        button(
            disabled = !GearScan.onSkyblock(),
            tooltip = if (GearScan.onSkyblock())
                "Opens /attributemenu and outlines Advanced Mode and Next Page until every page was read"
            else "Join SkyBlock to open the Attribute Menu",
            onClick = {
                MenuGuide.start(MenuGuide.ATTRIBUTES) { GuideGui.open("attributes") }
            }
        ) {
            +"Update Attributes"
        }
        // Opens the box and reads what is in it.
        button(
            disabled = !GearScan.onSkyblock(),
            tooltip = if (GearScan.onSkyblock()) "Opens /huntingbox and reads the shards you did not syphon yet"
            else "Join SkyBlock to open the Hunting Box",
            onClick = {
                MenuGuide.follow("huntingbox") { GuideGui.open("attributes") }
            }
        ) {
            +"Check Hunting Box"
        }
    }
    div("dg-toolbar") {
        for (f in AttrFilter.entries) {
            button(
                className = if (filter == f) "dg-filter on" else "dg-filter",
                key = f.name,
                disabled = false,
                onClick = { filter = f }
            ) { +f.label }
        }
        button(
            className = "dg-filter dg-filter-toggle" + if (notMaxed) " on" else "",
            disabled = false,
            tooltip = "Hide maxed attributes. Works with All, Must, Should and Can",
            onClick = { notMaxed = !notMaxed }
        ) { +((if (notMaxed) "✓ " else "") + "Not maxed") }
        div("dg-grow")
        span("dg-hint dg-source") {
            val src = if (readAt == null) "Levels from your SBO profile"
            else menuReadText(now - readAt)
            val box = if (boxAt != null) "Hunting Box read ${ago(now - boxAt)}" else "Hunting Box not read"
            +"$src · $box"
        }
    }

    // If two groups share a title, the last note wins.
    val notes = guide.attributes.associate { it.title to it.note }
    rows.groupBy { it.group }.forEach { (group, list) ->
        div("dg-section", key = "group:$group") {
            +group
            notes[group]?.let { note -> span("dg-hint") { +note } }
        }
        div("dg-attr-grid", key = "grid:$group") {
            for (row in list) {
                attrCard(row)
            }
        }
    }
    if (rows.isEmpty()) {
        val maxedHidden = notMaxed && all.any { it.maxed && fits(it) }
        div("dg-hint") {
            +(if (maxedHidden) "Every attribute here is maxed." else "No attributes match this filter.")
        }
    }
}

fun NodeBuilder.attributesTab(guide: DianaGuide, profileLevels: Map<String, Int>?, now: Long) {
    AttributesView(AttrProps(guide, profileLevels, now))
}

/** What we know about how fresh the attribute reading is, in one short line. */
private fun menuReadText(elapsed: Long): String {
    val total = AttributeMenuReader.pageCount
    // Without a known page count the partial-read hint can't be shown.
    if (total != null) {
        val read = AttributeMenuReader.pagesRead.size
        return "$read of $total pages read ${ago(elapsed)}" +
                if (read < total) ", turn the rest for all" else ""
    }
    return "Attribute Menu read ${ago(elapsed)}"
}

private fun NodeBuilder.attrCard(row: AttrRow) {
    val level = row.level
    // Unknown is checked before maxed, and maxed before level 0, so each card gets exactly one
    // state.
    val state = when {
        level == null -> "unknown"
        row.maxed -> "max"
        level == 0 -> "missing"
        else -> "part"
    }
    // When this is false the card gets no click handler at all.
    val buyable = row.attr.bazaar != null && !row.maxed && GearScan.onSkyblock()
    // The whole card is clickable when there is something to buy.
    div(className = "dg-attr $state" + if (buyable) " buy" else "", key = row.attr.key,
        tooltip = if (buyable) "Search the bazaar for ${row.attr.name} Shards" else row.attr.attribute,
        onClick = if (buyable) {
            { AttributeShopping.start(row.attr) }
        } else null) {
        div("dg-attr-head") {
            span("dg-attr-name dg-r-${row.attr.rarity}") { +row.attr.name }
            span("dg-chip ${row.attr.priority}") {
                +when (row.attr.priority) {
                    "must" -> "Must"
                    "should" -> "Should"
                    else -> "Can"
                }
            }
        }
        div("dg-attr-effect") { +row.attr.effect }
        // Shards held but not syphoned yet.
        if (row.stock > 0 && !row.maxed) {
            div("dg-attr-stock") { +"${ShardStock.where(row.attr.key)}, not syphoned" }
        }
        div("dg-attr-foot") {
            span("dg-attr-lvl") {
                +when {
                    level == null -> "? Unknown"
                    row.maxed -> "Maxed"
                    level == 0 -> "Not unlocked"
                    else -> "Level $level/$ATTRIBUTE_MAX_LEVEL"
                }
            }
            span(className = if (row.maxed) "dg-attr-need done" else "dg-attr-need") {
                +when {
                    row.maxed -> "✓"
                    // A null here means the level is unknown. Zero means the held stock already
                    // covers everything to max.
                    row.shards == null -> ""
                    row.shards == 0 -> "Enough, syphon"
                    row.attr.bazaar == null -> "${need(row)} · not on bazaar"
                    else -> need(row) + (row.coins?.let { " · ${shortCoins(it.toDouble())}" } ?: "")
                }
            }
            if (buyable) {
                span("dg-attr-buy") { +"Buy ›" }
            }
        }
    }
}

/** Shards for the next level, then the rest to max. Just the max when they are the same number. */
private fun need(row: AttrRow): String =
    if (row.next == row.shards) "${row.shards} shards"
    else "${row.next} next · ${row.shards} max"

// Whether the live menu read is newer than the last profile sync. With no sync yet the menu wins.
private fun menuNewer(): Boolean {
    // With no menu timestamp the menu levels are ignored, even if some were read.
    val menuAt = AttributeMenuReader.levelsAt ?: return false
    val profileAt = GuideApi.dataAt ?: return true
    return menuAt > profileAt
}

/**
 * Joins each attribute to its level and shard cost. The level comes from the menu read first,
 * then the SBO profile.
 */
fun attrRows(guide: DianaGuide, profileLevels: Map<String, Int>?): List<AttrRow> {
    // Only trust the live menu read when it is newer than the profile.
    val fromMenu = AttributeMenuReader.levels?.takeIf { menuNewer() }
    // Groups are flattened in guide order. The later groupBy keeps the order in which each group
    // first appears, so sections follow the guide.
    return guide.attributes.flatMap { group -> group.list.map { group.title to it } }
        .map { (group, attr) ->
            val menu = fromMenu?.get(attr.key)
            val prof = profileLevels?.get(attr.key)
            // Menu beats profile per attribute. When the menu has no level for an attribute, the
            // profile value is used.
            val (level, source) = when {
                menu?.level != null -> menu.level to "Menu"
                prof != null -> prof to "Profile"
                else -> null to null
            }
            val table = ATTRIBUTE_SHARDS[attr.rarity] ?: emptyList()
            // The menu knows the exact cost to the next level, trust that. The profile does not,
            // so read the rarity table.
            val next = when {
                level == null -> null
                // An unknown rarity gives an empty table, so it lands here too and counts as zero
                // shards left rather than failing on the lookup below.
                level >= ATTRIBUTE_MAX_LEVEL || table.size < ATTRIBUTE_MAX_LEVEL -> 0
                // The menu's cost is used only when the level also came from the menu. A menu
                // entry with toNext but no level falls back to the profile level and the table.
                menu?.toNext != null && source == "Menu" -> menu.toNext
                else -> table[level]
            }
            // Shards to the next level plus every level after it.
            val maxRemaining = level?.let { lv -> (next ?: 0) + table.drop(lv + 1).sum() }
            // A zero or negative price counts as no price at all.
            val market = attr.bazaar?.let { ItemPrices.getItemPrice(it) }?.takeIf { it > 0 }
            val have = ShardStock.have(attr.key)
            // What is left after counting what you already hold. Never below zero.
            val toNext = next?.let { (it - have).coerceAtLeast(0) }
            val toMax = maxRemaining?.let { (it - have).coerceAtLeast(0) }
            AttrRow(group, attr, level, source, toNext, toMax, market, have)
        }
}

/** Short coins text, 12.4M instead of the full figure. */
fun shortCoins(value: Double): String = when {
    // Locale.ROOT keeps a dot as the decimal mark whatever the system locale. For example,
    // 12,400,000 gives "12.4M".
    value >= 1_000_000_000 -> "%.2fB".format(Locale.ROOT, value / 1_000_000_000)
    value >= 1_000_000 -> "%.1fM".format(Locale.ROOT, value / 1_000_000)
    value >= 1_000 -> "%.1fk".format(Locale.ROOT, value / 1_000)
    else -> value.toLong().toString()
}
