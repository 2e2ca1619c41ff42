package net.selvotec.mod.profileviewer

import kotlin.Pair
import net.selvotec.guilib.core.dom.EffectScope
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.input
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.State
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.tabs
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.partyfinder.ProblemText
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.data.configs.partyfinder.FavoritePlayer
import net.selvotec.mod.utils.data.configs.partyfinder.PartyFinderConfigState

/** Browses player profiles. */
object ProfileViewerGui {
    private class ItemsLoad(val built: Int, val total: Int) {
        val done get() = built >= total
        /**
         * Zero total means nothing to build, so it reads as 100 rather than dividing by zero; 3 of
         * 8 built gives 37, as integer division rounds down.
         */
        val percent get() = if (total == 0) 100 else built * 100 / total
    }

    /** Fetches the viewed player: the cached copy first unless a Hypixel refresh was asked for, then the API. */
    private fun loadProfile(
        dataState: State<CategoriesData?>,
        nameState: State<String>,
        refreshState: State<Boolean>,
        loadingState: State<Boolean>,
        errorState: State<String?>,
        profileState: State<ViewedProfile?>,
        useEffect: EffectScope,
    ) {
        // Nothing loads until the categories data is present.
        if (dataState.get() == null) return
        val wanted = nameState.get()
        val fromHypixel = refreshState.get()
        // The refresh flag is consumed here, so only this one load skips the cache.
        refreshState.set(false)
        loadingState.set(true)
        errorState.set(null)

        // Without a Hypixel refresh, a cached copy is shown at once while the API fetch still runs
        // and may replace it.
        if (!fromHypixel) ProfileViewerApi.cached(wanted)?.let { profileState.set(it) }
        // Both callbacks check that the name is still the one requested, so a late reply for an
        // earlier search never overwrites the current view.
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
    private fun prepareStacks(shown: ViewedProfile?, stacksBuiltState: State<Int>, useEffect: EffectScope) {
        val items = shown?.items ?: return
        DisplayItemStacks.prepare(arrayOf(items.all(), items.stored())) {
            // Called once per built stack; reads the current count each time so successive calls
            // accumulate.
            stacksBuiltState.set(stacksBuiltState.get() + 1)
        }
    }

    /** Detects completion of a load key: stays "loading" until every stack of that key is built. */
    private fun trackLoaded(
        loadKey: Pair<*, *>?,
        built: Int,
        needed: List<String>,
        loadingForState: State<Pair<*, *>?>,
        loadedForState: State<Pair<*, *>?>,
        useEffect: EffectScope,
    ) {
        if (loadKey == null) return
        // Only a key previously marked loading is revealed. A key already complete on its first
        // check never sets loadedForState here.
        when {
            built < needed.size -> loadingForState.set(loadKey)

            // All built: reveal after a short delay.
            loadingForState.get() == loadKey ->
                useEffect.setTimeout(450) { loadedForState.set(loadKey) }
        }
    }

    /** Back to page 1 and closes any open chest. */
    private fun resetPage(setPageState: State<Int>, storageOpenState: State<String?>, useEffect: EffectScope) {
        setPageState.set(0)
        storageOpenState.set(null)
    }

    /** Party mode: ask the server who is in our party. */
    private fun requestPartyInfo(modeState: State<String>, useEffect: EffectScope) {
        // The party info packet is only sent while on Hypixel.
        if (modeState.get() == "party" && HypixelModApi.isOnHypixel()) HypixelModApi.sendPartyInfoPacket()
    }

    /** Loads every party member except us. */
    private fun loadPartyMembers(
        modeState: State<String>,
        dataState: State<CategoriesData?>,
        membersState: State<List<String>>,
        partyState: State<List<ViewedProfile>?>,
        partyErrorState: State<String?>,
        useEffect: EffectScope,
    ) {
        if (modeState.get() != "party" || dataState.get() == null) return
        // Fewer than two members means no one besides us, so there is nothing to load.
        if (membersState.get().size < 2) return
        // Clearing the list makes the party view show its loading notice until results arrive.
        partyState.set(null)
        partyErrorState.set(null)

        val own = ownUuid()
        val others = membersState.get().filter { it != own }
        // Our own profile is fetched first; the other members load either way, with null in place
        // of our profile when that fetch fails.
        ProfileViewerApi.player(ownName(), false, true, onError = {
            loadOthers(others, partyErrorState, membersState, own, partyState, null)
        }) { loadOthers(others, partyErrorState, membersState, own, partyState, it) }
    }

    /** Renames a favorite in storage when its UUID is seen under a different name (name changes). */
    private fun syncFavorites(
        shown: ViewedProfile?,
        favoritesState: State<List<FavoritePlayer>>,
        config: PartyFinderConfigState,
        useEffect: EffectScope
    ) {
        val player = shown ?: return
        // Storage is written only when some entry with this UUID carries a stale name. Order is
        // kept and every entry with that UUID is renamed.
        if (favoritesState.get().any { it.uuid == player.uuid && it.name != player.name }) saveFavorites(config, favoritesState, favoritesState.get().map {
            if (it.uuid == player.uuid) it.copy(name = player.name) else it
        })
    }

    /** Header: title, mode tabs, the search box + Search button, and the close button. */
    private fun headerBar(
        modeState: State<String>,
        queryState: State<String>,
        nameState: State<String>,
        profileState: State<ViewedProfile?>,
        reloadState: State<Int>,
        header: NodeBuilder,
    ) {
        header.span("pf-title") {
            +"Profile Viewer"
        }
        header.tabs(modeState.get(), { modeState.set(it) }, className = "pf-nav") {
            tab("favorites", "Favorites")
            tab("player", "Player")
            tab("party", "Party")
        }
        header.div("pf-spacer")
        header.div("pv-searchbox") {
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
            // Pressing Enter and clicking Search both show the current query.
            button("pv-search-button", onClick = {
                show(nameState, profileState, modeState, queryState, reloadState, queryState.get())
            }) {
                +"Search"
            }
        }
        header.button("pf-close", title = "Close", onClick = { GuiLib.close() }) {
            img("sbo:ui/partyfinder/close.svg", "pf-close-icon")
        }
    }

    /**
     * Favorites mode body: clicking an entry shows that player, and every edit is saved through
     * the config.
     */
    private fun favoritesMain(
        favoritesState: State<List<FavoritePlayer>>,
        config: PartyFinderConfigState,
        nameState: State<String>,
        profileState: State<ViewedProfile?>,
        modeState: State<String>,
        queryState: State<String>,
        reloadState: State<Int>,
        main: NodeBuilder
    ) {
        main.favoriteList(favoritesState.get(), { show(nameState, profileState, modeState, queryState, reloadState, it) }, { value -> saveFavorites(config, favoritesState, value) }) { removed ->
            val kept = favoritesState.get().filter { it.uuid != removed.uuid }
            saveFavorites(config, favoritesState, kept)
        }
    }

    /** Party mode body: the "no party" notice, a loading notice, an error, or the member grid. */
    private fun partyMain(
        hasPartyState: State<Boolean>,
        membersState: State<List<String>>,
        partyErrorState: State<String?>,
        partyState: State<List<ViewedProfile>?>,
        nameState: State<String>,
        profileState: State<ViewedProfile?>,
        modeState: State<String>,
        queryState: State<String>,
        reloadState: State<Int>,
        main: NodeBuilder,
    ) {
        // Same two-member threshold as the loader, so no loading notice shows for a party that
        // will never be fetched.
        if (!hasPartyState.get() || membersState.get().size < 2) {
            main.message("You are not in a party. Join one and the members show up here.")
        } else when {
            // An error takes precedence over the loading notice.
            partyErrorState.get() != null -> main.message(partyErrorState.get() !!)
            partyState.get() == null -> main.message("Loading party members...")

            else ->
                main.partyGrid(partyState.get()!!) {
                    show(nameState, profileState, modeState, queryState, reloadState, it)
                }
        }
    }

    /** The player-mode detail view: stat box + items box. */
    private fun profileDiv(
        shown: ViewedProfile,
        itemsLoad: ItemsLoad,
        dataState: State<CategoriesData?>,
        itemsShownState: State<String>,
        setPageState: State<Int>,
        storageOpenState: State<String?>,
        div: NodeBuilder
    ) {
        div.generalBox(shown, dataState.get())

        div.itemsBox(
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

    private fun categoriesHeading(div: NodeBuilder) {
        with(div) { +"Categories" }
    }

}
