package net.selvotec.mod.profileviewer

import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.State
import net.selvotec.guilib.core.dsl.b
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.h2
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.p
import net.selvotec.guilib.core.dsl.playerHead
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.guilib.core.dsl.sortableList
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.tooltip
import net.selvotec.mod.partyfinder.ProblemText
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.TrackingSource
import net.selvotec.mod.partyfinder.gui.PartyFinderGui
import net.selvotec.mod.partyfinder.gui.Piece
import net.selvotec.mod.partyfinder.gui.pieces
import net.selvotec.mod.partyfinder.gui.statItem
import net.selvotec.mod.partyfinder.gui.uuidOf
import net.selvotec.mod.utils.data.configs.partyfinder.FavoritePlayer
import java.util.Locale

object ProfileViewerGui {

    /**
     * Volatile so that a write from another thread is seen when the party grid renders.
     */
    @Volatile
    private var partyUuids: List<String> = emptyList()

    private fun NodeBuilder.upgrades(sources: List<TrackingSource>) {
        // all() is true for an empty list, so no sources also shows the "nothing missing" message.
        if (sources.all { it.value >= it.max }) {
            div("pf-muted") {
                p { +"Nothing missing, every source of Tracking is maxed." }
            }
        } else {
            div("pv-upgrades") {
                sources.forEach { source ->
                    val done = source.value >= source.max
                    div("pv-upgrade") {
                        div("pv-upgrade-label") {
                            tooltip(source.info, cls = "pf-tip") {
                                span("pf-stat-label") {
                                    +source.label
                                    img("sbo:ui/partyfinder/info.svg", "pf-icon pf-info")
                                }
                            }
                        }
                        span("pv-upgrade-level") {
                            // The span is always emitted; the level text appears only when both
                            // level and maxLevel are known.
                            if (source.level != null && source.maxLevel != null) {
                                +"Lvl ${source.level}/${source.maxLevel}"
                            }
                        }
                        bar(source.value, source.max, "pv-bar")
                        span("pv-upgrade-gain") {
                            // A maxed source shows a check instead of a missing amount, so the
                            // gain is never zero or negative.
                            if (done) {
                                img("sbo:ui/partyfinder/check.svg", "pf-icon pv-ok")
                            } else {
                                +"+${number(source.max - source.value)} missing"
                            }
                        }
                    }
                }
            }
        }
    }

    private fun NodeBuilder.bar(value: Double, max: Double, cls: String) {
        // Clamped to 0–100, and a max of zero or less draws a full bar. For example, value 30 and
        // max 40 give "width: 75.00%". Locale.ROOT keeps the dot as the decimal separator, so a
        // comma locale cannot produce an unparsable "75,00%".
        val percent = if (max > 0.0) (value / max * 100.0).coerceIn(0.0, 100.0) else 100.0
        div(cls) {
            div("pv-bar-fill", style = "width: ${String.format(Locale.ROOT, "%.2f", percent)}%")
        }
    }

    private fun NodeBuilder.favoriteList(
        favorites: List<FavoritePlayer>,
        onReorder: (List<FavoritePlayer>) -> Unit,
        onOpen: (String) -> Unit,
        onRemove: (FavoritePlayer) -> Unit
    ) {
        div("pv-section-head") {
            h2("pf-heading") { +"Favorites" }
        }
        scroll {
            // Rows are keyed by uuid, so a reorder is tracked per player rather than per position.
            sortableList(favorites, { it.uuid }, onReorder, cls = "pv-fav-list") { player, _ ->
                div(
                    "pv-fav-row",
                    title = "Open ${player.name}, drag to sort",
                    onClick = { onOpen(player.name) }
                ) {
                    playerHead(uuidOf(player.uuid), "pv-party-head")
                    span("pv-fav-name") { +player.name }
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
            // This note is driven by partyUuids, not by the size of players, so it can appear even
            // when fewer cards are shown.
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
                        tooltip({ networthInfo(player.networth) }, "bottom", cls = "pf-tip") {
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

    private fun NodeBuilder.message(text: String) {
        div("pf-muted") {
            p { +text }
        }
    }

    private fun showPartyError(partyErrorState: State<String>, error: PfError) {
        // Writing through the delegate updates the shared state, not a local copy.
        var partyError by partyErrorState
        partyError = ProblemText.error(error)
    }

    /** Keeps the member order; the own entry uses the already loaded own profile. */
    private fun showParty(
        membersState: State<List<String>>,
        own: String,
        ownProfile: ViewedProfile?,
        partyState: State<List<ViewedProfile>>,
        loaded: List<ViewedProfile>
    ) {
        val members by membersState
        var party by partyState
        // The result follows the member order. Members with no loaded profile are dropped, and the
        // own id is dropped too when ownProfile is null. On a duplicate uuid the first loaded
        // match wins.
        party = members.mapNotNull { id ->
            if (id == own) ownProfile else loaded.firstOrNull { it.uuid == id }
        }
    }

    /**
     * percent uses integer division, so 7 of 9 gives 77. A total of 0 counts as done and 100. A
     * built count above total yields a percent over 100.
     */
    private class ItemsLoad(val built: Int, val total: Int) {
        val done: Boolean
            get() = built >= total

        val percent: Int
            get() = if (total == 0) 100 else built * 100 / total
    }
}
