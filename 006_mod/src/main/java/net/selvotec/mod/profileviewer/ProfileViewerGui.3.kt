package net.selvotec.mod.profileviewer

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.classNames
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.p
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.mod.partyfinder.PartyCategories
import net.selvotec.mod.partyfinder.api.CategoryDef
import net.selvotec.mod.partyfinder.api.TrackingData
import net.selvotec.mod.partyfinder.gui.Piece
import net.selvotec.mod.utils.data.configs.partyfinder.FavoritePlayer

object ProfileViewerGui {
    // Stats of the player as a whole, kept out of the category lists.
    private val GENERAL_STATS: Set<String> = setOf(
        "level", "coins", "bagValue", "purseCoins", "bankCoins"
    )
    // A stat is left out of a list when the stat it maps to is already part of that list.
    private val SHOWN_BY: Map<String, String> = mapOf(
        "deaths" to "deaths"
    )

    private fun NodeBuilder.statsList(profile: ViewedProfile, category: CategoryDef) {
        val bySub = profile.stats[category.id].orEmpty()
        // A category with no stats shows only this message and no lists.
        if (bySub.isEmpty()) { message("No stats for ${category.label}."); return }

        // Every stat id named anywhere in the category or its subcategories, so isShown can hide a
        // stat whose SHOWN_BY target appears in any of these lists.
        val all = (category.viewer + category.reqs.map { it.stat } + category.display + category.subcategories.flatMap { it.viewer + it.reqs.map { r -> r.stat } + it.display }).distinct()
        val shown = { given: List<String> -> given.filter { isShown(it, all) } }
        val moved = ViewerLayout.TOP[category.id].orEmpty()
        val categoryIds = shown(category.viewer + category.reqs.map { it.stat } + category.display)

        // A stat that differs between subcategories is repeated in each subcategory's list.
        val varying = categoryIds.filter { id -> bySub.values.mapNotNull { it[id] }.distinct().size > 1 }

        div(className = "pv-list") {
            // Moved stats lead; the varying ones are left to the subcategory lists.
            (moved + categoryIds).distinct().forEach { id ->
                if (id in varying) return@forEach
                // Takes the value from the first subcategory in map order that has one; a stat no
                // subcategory has gets no row.
                val value = bySub.values.firstNotNullOfOrNull { it[id] } ?: return@forEach
                statRow(profile, id, value)
            }
        }
        // These categories end with the single list, so no subcategory lists follow.
        if (category.id in ViewerLayout.NO_SUBCATEGORIES) return

        // Each subcategory with stats gets a divider and its own list.
        category.subcategories.forEach { sub ->
            if (!bySub.containsKey(sub.id)) return@forEach
            // Varying stats are added to every subcategory; category-level stats shown once above
            // and moved stats are removed so none appears twice.
            val ids = shown(sub.viewer + varying + sub.reqs.map { it.stat } + sub.display)
                .filterNot { (it in categoryIds && it !in varying) || it in moved }
            if (ids.isEmpty()) return@forEach
            div(className = "pv-divider", key = "divider:${sub.id}") {
                text("${sub.label}:")
            }
            div(className = "pv-list", key = "list:${sub.id}") {
                ids.forEach { id -> bySub[sub.id]?.get(id)?.let { statRow(profile, id, it) } }
            }
        }
    }

    /** One option's values for a per-value stat, next to the player's plain value. */
    private fun NodeBuilder.perValue(profile: ViewedProfile, category: CategoryDef, per: PerValue) {
        val target = PartyCategories.target(category.id, per.subType)
        // Nothing is drawn unless both the target and the option are found.
        val option = target?.options?.firstOrNull { it.id == per.optionId } ?: return
        val base = profile.stats[category.id]?.get(per.subType)?.get(per.statId)
        val changes = profile.byOption[category.id]?.get(per.subType)?.get(per.optionId).orEmpty()
        div(className = "pv-row", key = per.statId) {
            text("${label(per.statId)}:")
        }

        option.values.forEach { value ->
            div(className = "pv-row pv-subrow", key = "${per.statId}:${value.id}") {
                text("${value.name}:")
                // Falls back to the plain value when this option value changes nothing.
                val shownValue = changes[value.id] ?: base
                if (shownValue != null) details { stat(per.statId, shownValue) }
            }
        }
    }

    private fun NodeBuilder.statRow(profile: ViewedProfile, id: String, value: JsonElement) {
        // A "breakdown" object becomes a header row plus one subrow per key; any other value,
        // objects included, gets a single row.
        if (value is JsonObject && PartyCategories.stat(id)?.kind == "breakdown") {
            div(className = "pv-row", key = id) { text("${label(id)}:") }

            for ((key, entry) in value) div(className = "pv-row pv-subrow", key = "$id:$key") {
                text("${label(key)}:")
                details { stat(id, entry) }
            }

            return
        }

        div(className = "pv-row", key = id) {
            text("${label(id)}:")
            details { stat(id, value) }
            // Per-value rows sit inside this stat's row; without a definition for the category the
            // row ends after the value.
            profile.perValue[id]?.let { perValue(profile, definitions[it.category] ?: return@div, it) }
        }
    }

    private fun isShown(id: String, all: List<String>): Boolean {
        // An id missing from SHOWN_BY gives null, which is never in all, so only general, hidden
        // and "items" stats are dropped for it.
        if (SHOWN_BY[id] !in all && id !in GENERAL_STATS && id !in ViewerLayout.HIDDEN_STATS) {
            if (PartyCategories.stat(id)?.kind != "items") {
                return true
            }
        }
        return false
    }

    private fun NodeBuilder.upgrades(tracking: TrackingData, showAll: Boolean, onShow: (String) -> Unit) {
        div(className = "pv-upgrade-head") {
            // A source counts as finished once value reaches max, or goes past it.
            text("Accessories: ${tracking.sources.count { it.value >= it.max }}/${tracking.sources.size}")
            toggle(showAll, placeholder = "Show All") { on -> onShow(if (on) "all" else "missing") }
        }
        p(className = "pf-hint") {
            text(if (showAll) "Every source, including finished ones." else "Only sources that are not finished yet.")
        }
        // Largest remaining gap first, so sources furthest from done lead; filtering after sorting
        // keeps that order.
        val sources = tracking.sources.asSequence()
            .sortedByDescending { it.max - it.value }
            .filter { showAll || it.value < it.max }
            .toList()
        // Also reached when every source is finished and only missing ones are shown.
        if (sources.isEmpty()) { div(className = "pf-message") { text("Open a tracked player to see what they are missing.") }; return }
        sources.forEach { source ->
            val done = source.value >= source.max
            div(className = classNames("pv-upgrade", "done" to done), key = source.id) {
                text("${source.label}:")
                text(if (done) "Done" else "${source.value}/${source.max}")
            }
        }
    }

    private fun NodeBuilder.bar(value: Double, max: Double, className: String) {
        // A max of zero or less gives 0% instead of dividing by it; the result is clamped, e.g.
        // 30/120 gives 25.0 and 150/120 gives 100.0.
        val percent = if (max <= 0) 0.0 else (value / max * 100).coerceIn(0.0, 100.0)
        div(className = className) { div(className = "pv-bar-fill", width = "$percent%") {} }
    }

    private fun NodeBuilder.favoriteList(favorites: List<FavoritePlayer>, onOpen: (String) -> Unit, onReorder: (List<FavoritePlayer>) -> Unit, onRemove: (FavoritePlayer) -> Unit) {
        div(className = "pf-toolbar pv-toolbar") {
            text("Drag a name to set the order, and the x under it to remove.")
        }
        if (favorites.isEmpty()) { message("Open a player and click the star next to their name to keep them here."); return }
        scroll(className = "pv-scroll guilib-autohide") {
            // Rows are keyed by player name, and onReorder gets the list in its new order.
            sortable(favorites, key = { it.name }, onChange = onReorder) { favorite ->
                div(className = "pv-favorite") { card(favorite, onOpen, onRemove) }
            }
        }
    }

    private fun NodeBuilder.partyGrid(players: List<ViewedProfile>, onOpen: (String) -> Unit) {
        div(className = "pf-toolbar pv-toolbar") {
            text("Party")
        }
        scroll(className = "pv-scroll guilib-autohide") {
            players.forEach { player ->
                div(className = "pv-party-card", key = player.name, onClick = { onOpen(player.name) }) {
                    text(player.name)
                }
            }
        }
    }

    private fun NodeBuilder.partyLine(icon: String, label: String, value: List<Piece>) {
        div(className = "pv-party-line") {
            text("$icon $label:")
            pieces(value)
        }
    }

    private fun catacombs(profile: ViewedProfile): List<Piece> {
        val general = profile.general
        return numberPieces("catacombsLevel", general?.catacombsLevel)
    }
}
