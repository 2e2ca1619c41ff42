package net.selvotec.mod.profileviewer

import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.State
import net.selvotec.guilib.core.dsl.aside
import net.selvotec.guilib.core.dsl.classNames
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.h2
import net.selvotec.guilib.core.dsl.header
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.main
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.tabs
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.CategoriesData
import net.selvotec.mod.partyfinder.api.CategoryDef
import net.selvotec.mod.utils.data.configs.partyfinder.FavoritePlayer
import net.selvotec.mod.utils.data.configs.partyfinder.PartyFinderConfigState

object ProfileViewerGui {
    /** Progress of building the item views: [built] of [total] items are ready. */
    private class ItemsLoad(val built: Int, val total: Int) {
        /**
         * Also true when total is 0.
         */
        val done: Boolean
            get() = built >= total

        /**
         * With no items there is nothing to wait for, which also avoids dividing by zero. Integer
         * division truncates, so 3 of 8 gives 37.
         */
        val percent: Int
            get() = if (total == 0) 100 else built * 100 / total
    }

    private fun NodeBuilder.categoryItem(cat: CategoryDef, queued: String?, category: State<String>, tab: State<String>) {
        // Leaving diana resets the tab to "stats", because only diana offers the upgrades tab and
        // a stale "upgrades" value would otherwise be kept.
        div(classNames("pf-side-item", "pf-type-${cat.id}", "active" to (cat.id == category.value)), id = cat.id, onClick = { category.value = cat.id; if (cat.id != "diana") tab.value = "stats" }) {
            span("pf-side-label") { +cat.label }
            // Star marks the category the player's party is listed in
            if (cat.id == queued) img("sbo:ui/partyfinder/star-filled.svg", "pf-icon pf-star on", title = "Your party is listed here")
        }
    }

    private fun NodeBuilder.sidebar(data: State<CategoriesData?>, category: State<String>, tab: State<String>) {
        scroll("pf-side-scroll guilib-autohide") {
            div("pf-side-title") { sideTitle() }
            // Computed once per render and shared by every item, rather than looked up per
            // category.
            val queued = queuedType()
            // Hidden categories never appear. If category data has not arrived, the list is simply
            // empty.
            data.value?.categories?.filter { it.id !in ViewerLayout.HIDDEN_CATEGORIES }?.forEach { categoryItem(it, queued, category, tab) }
        }
        div("pf-side-item pf-support", title = "Opens Ko-fi in your browser. Donations help keep SBO running.", onClick = { SBOKotlin.openInBrowser("https://donate.example/support") }) { img("sbo:ui/partyfinder/heart.svg", "pf-icon pf-heart"); span("pf-side-label") { +"Support SBO" } }
    }

    private fun NodeBuilder.statsPortion(shown: ViewedProfile, categoryDef: CategoryDef, tab: State<String>, upgradesShown: State<String>) {
        val tracking = shown.tracking

        // All three conditions must hold. A leftover "upgrades" tab with no tracking data, or on
        // another category, falls back to the stats list.
        if (tab.value == "upgrades" && categoryDef.id == "diana" && tracking != null) {
            upgrades(tracking, upgradesShown.value == "all") { upgradesShown.value = it }
        } else {
            statsList(shown, categoryDef)
        }
    }

    private fun NodeBuilder.tabsToolbar(selectedTab: State<String>) {
        tabs(selectedTab.value, { selectedTab.value = it }, "pills", "pv-tabs") {
            tab("stats", "Stats")
            tab("upgrades", "Upgrades")
        }
    }

    private fun NodeBuilder.profileToolbarContent(shown: ViewedProfile, tab: State<String>, categoryDef: CategoryDef) {
        h2("pf-heading pf-type-${categoryDef.id}") { +categoryDef.label }
        // The tab switcher only appears when the upgrades view can actually be drawn, matching the
        // check in statsPortion.
        if (categoryDef.id == "diana" && shown.tracking != null) {
            tabsToolbar(tab)
        }
    }

    private fun NodeBuilder.mainContent(categoryDef: CategoryDef?, shown: ViewedProfile?, error: State<String?>, tab: State<String>, upgradesShown: State<String>) {
        // Order matters: a category problem is reported before any profile problem, and an error
        // only shows while its data is still missing, so a loaded profile hides a stale error.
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

    private fun NodeBuilder.pageContent(
        shown: ViewedProfile?,
        now: State<Long>,
        favorites: State<List<FavoritePlayer>>,
        name: State<String>,
        loading: State<Boolean>,
        config: PartyFinderConfigState,
        refresh: State<Boolean>,
        reload: State<Int>,
        itemsLoad: ItemsLoad,
        data: State<CategoriesData?>,
        itemsShown: State<String>,
        setPage: State<Int>,
        storageOpen: State<Boolean>,
        category: State<String>,
        tab: State<String>,
        categoryDef: CategoryDef?,
        error: State<String?>,
        upgradesShown: State<String>
    ) {
        // With no profile shown, nothing can be a favorite. Matching is by uuid, not by name.
        val isFavorite = if (shown != null) favorites.value.any { it.uuid == shown.uuid } else false
        profileBar(
            shown, name.value, loading.value,
            now.value, isFavorite,
            { shown?.let { toggleFavorite(favorites, config, it) } },
            { refresh.value = true; reload.value = reload.value + 1 }
        )
        // The item section is left out entirely until a profile is loaded, while the body still
        // renders its loading or error message.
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

    private fun NodeBuilder.rootContent(
        mode: State<String>,
        query: State<String>,
        name: State<String>,
        profile: State<String?>,
        reload: State<Int>,
        favorites: State<List<FavoritePlayer>>,
        config: PartyFinderConfigState,
        hasParty: State<Boolean>,
        members: State<List<String>>,
        partyError: State<String?>,
        party: State<String?>,
        shown: ViewedProfile?,
        now: State<Long>,
        loading: State<Boolean>,
        refresh: State<Boolean>,
        itemsLoad: ItemsLoad,
        data: State<CategoriesData?>,
        itemsShown: State<String>,
        setPage: State<Int>,
        storageOpen: State<Boolean>,
        category: State<String>,
        tab: State<String>,
        categoryDef: CategoryDef?,
        error: State<String?>,
        upgradesShown: State<String>
    ) {
        header("pf-header") { headerBar(mode, query, name, profile, reload) }
        // Favorites and party modes replace the whole profile page and return right after the
        // header, so no profile, item or stats content is built.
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
}
