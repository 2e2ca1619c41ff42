package net.selvotec.mod.profileviewer

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import net.selvotec.guilib.core.dom.EffectScope
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.State
import net.selvotec.guilib.core.dsl.div
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.PartyCategories
import net.selvotec.mod.partyfinder.api.CategoriesData
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.gui.Piece
import net.selvotec.mod.partyfinder.gui.StatView
import net.selvotec.mod.utils.data.configs.partyfinder.FavoritePlayer
import net.selvotec.mod.utils.data.configs.partyfinder.PartyFinderConfigState
import net.selvotec.mod.utils.math.NumberUtil

object ProfileViewerGui {
    private var lastCategory: String? = null
    private var lastSearch = ""
    @Volatile private var partyUuids: List<String> = emptyList()
    @Volatile private var inParty = false

    /** Remembers whether the player is in a party and the members' uuids without dashes. */
    private fun update(partyMembers: Boolean, _ignoreSelf: Boolean, uuids: List<String>) {
        inParty = partyMembers
        // Stored without dashes, for example "ab-cd" becomes "abcd". Both fields are volatile so
        // writes from another thread are seen by readers.
        partyUuids = uuids.map { it.replace("-", "") }
    }

    // ===================================================================== stats

    private fun dianaRank(profile: ViewedProfile): List<Piece> {
        // The stat may arrive as a decimal string such as "1234.0", so it is parsed as a double
        // and then truncated. Anything non-numeric, zero or negative shows "no data". For example,
        // 12345 becomes "#12,345", grouped with US commas.
        val rank = (profile.anyStat("dianaRank") as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong()
        return listOf(
            if (rank != null && rank > 0L) Piece("#" + String.format(Locale.US, "%,d", rank))
            else Piece("no data")
        )
    }

    private fun numberPieces(statId: String, value: Number?): List<Piece> =
        StatView.valuePieces(statId, value?.let { JsonPrimitive(it) })

    private fun skillAverage(profile: ViewedProfile): List<Piece> {
        val piece = profile.skillAverage?.let { Piece(String.format(Locale.US, "%.2f", it)) }
            ?: missingPiece(profile, "skills")
        return listOf(piece)
    }

    private fun missingPiece(profile: ViewedProfile, api: String): Piece =
        Piece(if (profile.apisOff.contains(api)) "API off" else "no data")

    private fun coinsPiece(value: Double?): Piece {
        if (value == null) return Piece("no data")
        // Values under 1000 are printed directly, and larger ones go through NumberUtil's compact
        // format.
        return Piece(if (value < 1000.0) number(value) else NumberUtil.formatNumber(value), "pf-c-gold")
    }

    /**
     * Whole values lose the fraction, so 250.0 gives "250". Others keep one decimal, so 12.34
     * gives "12.3".
     */
    private fun number(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString()
        else String.format(Locale.US, "%.1f", value)

    private fun minutesSeconds(ms: Long): String {
        // Milliseconds are truncated to whole seconds. For example, 125000 gives "2m 5s" and 59999
        // gives "59s".
        val seconds = ms / 1000
        return if (seconds >= 60L) "${seconds / 60}m ${seconds % 60}s" else "${seconds}s"
    }

    private fun NodeBuilder.message(text: String) {
        div("pf-message") { text(text) }
    }

    /** Fetches the other party members' profiles and shows them after the viewer's own. */
    private fun loadOthers(others: List<String>, partyErrorDelegate: State<String?>, membersDelegate: State<List<String>>, own: String, partyDelegate: State<List<ViewedProfile>>, ownProfile: ViewedProfile) {
        // The viewer's own profile always stays first and the loaded members follow it. On failure
        // only the party error is set, and the current party list is left as it was.
        ProfileViewerApi.party(others,
            { error: PfError -> setPartyError(partyErrorDelegate, error.message) },
            { loaded: List<ViewedProfile> -> setParty(partyDelegate, listOf(ownProfile) + loaded) })
    }

    private fun getData(state: State<CategoriesData>): CategoriesData = state.value
            private fun setData(state: State<CategoriesData>, value: CategoriesData) { state.value = value }
            private fun getMode(state: State<String>): String = state.value
            private fun setMode(state: State<String>, value: String) { state.value = value }
            private fun getName(state: State<String>): String = state.value
            private fun setName(state: State<String>, value: String) { state.value = value }
            private fun getQuery(state: State<String>): String = state.value
            private fun setQuery(state: State<String>, value: String) { state.value = value }
            private fun getCategory(state: State<String>): String = state.value
            private fun setCategory(state: State<String>, value: String) { state.value = value }
            private fun getTab(state: State<String>): String = state.value
            private fun setTab(state: State<String>, value: String) { state.value = value }
            private fun getUpgradesShown(state: State<String>): String = state.value
            private fun setUpgradesShown(state: State<String>, value: String) { state.value = value }
            private fun getItemsShown(state: State<String>): String = state.value
            private fun setItemsShown(state: State<String>, value: String) { state.value = value }
            private fun getSetPage(state: State<Int>): Int = state.value
            private fun setSetPage(state: State<Int>, value: Int) { state.value = value }
            private fun getStorageOpen(state: State<String>): String = state.value
            private fun setStorageOpen(state: State<String>, value: String) { state.value = value }
            private fun getProfile(state: State<ViewedProfile?>): ViewedProfile? = state.value
            private fun setProfile(state: State<ViewedProfile?>, value: ViewedProfile?) { state.value = value }
            private fun getLoading(state: State<Boolean>): Boolean = state.value
            private fun setLoading(state: State<Boolean>, value: Boolean) { state.value = value }
            private fun getError(state: State<String?>): String? = state.value
            private fun setError(state: State<String?>, value: String?) { state.value = value }
            private fun getReload(state: State<Int>): Int = state.value
            private fun setReload(state: State<Int>, value: Int) { state.value = value }
            private fun getRefresh(state: State<Boolean>): Boolean = state.value
            private fun setRefresh(state: State<Boolean>, value: Boolean) { state.value = value }
            private fun getMembers(state: State<List<String>>): List<String> = state.value
            private fun setMembers(state: State<List<String>>, value: List<String>) { state.value = value }
            private fun getHasParty(state: State<Boolean>): Boolean = state.value
            private fun setHasParty(state: State<Boolean>, value: Boolean) { state.value = value }
            private fun getFavorites(state: State<List<FavoritePlayer>>): List<FavoritePlayer> = state.value
            private fun setFavorites(state: State<List<FavoritePlayer>>, value: List<FavoritePlayer>) { state.value = value }
            private fun getParty(state: State<List<ViewedProfile>>): List<ViewedProfile> = state.value
            private fun setParty(state: State<List<ViewedProfile>>, value: List<ViewedProfile>) { state.value = value }
            private fun getPartyError(state: State<String?>): String? = state.value
            private fun setPartyError(state: State<String?>, value: String?) { state.value = value }
            private fun getStacksBuilt(state: State<Int>): Int = state.value
            private fun setStacksBuilt(state: State<Int>, value: Int) { state.value = value }
            private fun getLoadingFor(state: State<Any?>): Any? = state.value
            private fun setLoadingFor(state: State<Any?>, value: Any?) { state.value = value }
            private fun getLoadedFor(state: State<Any?>): Any? = state.value
            private fun setLoadedFor(state: State<Any?>, value: Any?) { state.value = value }

    private fun saveFavorites(config: PartyFinderConfigState, favoritesDelegate: State<List<FavoritePlayer>>, favs: List<FavoritePlayer>) {
        // The UI state changes first. The config then gets its own mutable copy of the list and is
        // written out.
        setFavorites(favoritesDelegate, favs)
        config.setViewerFavorites(favs.toMutableList())
        config.save()
    }

    private fun toggleFavorite(favoritesDelegate: State<List<FavoritePlayer>>, config: PartyFinderConfigState, profile: ViewedProfile) {
        // Favorites match by uuid only. The name is the one shown when the player was added, and
        // removal drops every entry with that uuid.
        val isFav = getFavorites(favoritesDelegate).any { it.uuid == profile.uuid }
        val updated = if (isFav) getFavorites(favoritesDelegate).filter { it.uuid != profile.uuid }
                      else getFavorites(favoritesDelegate) + FavoritePlayer(profile.uuid, profile.name)
        saveFavorites(config, favoritesDelegate, updated)
    }

    private fun show(modeDelegate: State<String>, nameDelegate: State<String>, queryDelegate: State<String>, reloadDelegate: State<Int>, profileDelegate: State<ViewedProfile?>, playerName: String) {
        val name = playerName.trim()
        // Blank input leaves every state untouched.
        if (name.isEmpty()) return
        // A different player: swap in the cached profile (if any) so the previous one isn't shown
        if (!name.equals(nameDelegate.value, ignoreCase = true)) profileDelegate.value = ProfileViewerApi.cached(name)
        nameDelegate.value = name
        modeDelegate.value = "player"
        queryDelegate.value = name
        lastSearch = name
        // This is bumped on every call, so searching the same name again still changes state.
        reloadDelegate.value++
    }

    private fun statsListAnyValue(bySub: Map<String, Map<String, JsonElement?>>, id: String): JsonElement? {
        // The first sub-map that holds the id wins, in the iteration order of bySub. A key mapped
        // to null is skipped, and the search goes on to the next sub-map.
        for (entries in bySub.values) entries[id]?.let { return it }
        return null
    }

    private fun partyPlayerNames(cached: List<String>): List<String> {
        // When the cached list is non-empty, no suggestions are given. Otherwise "party" comes
        // first, then the players in the loaded level. With no level loaded, only "party" is
        // offered.
        if (cached.isNotEmpty()) return emptyList()
        return listOf("party") + (SBOKotlin.mc.level?.players().orEmpty().map { it.gameProfile.name() })
    }

    /** Opens the viewer on the given player, or on the Party tab for the "party" argument. */
    private fun openFromCommand(args: Array<String>) {
        val sub = args.firstOrNull()
        // The "party" match ignores case. With no arguments the viewer opens with no player and
        // not on the Party tab.
        val isParty = sub?.equals("party", ignoreCase = true) == true
        // Opening is deferred to the client's scheduled tasks instead of running inside the
        // command call.
        SBOKotlin.mc.schedule { open(if (isParty) null else args.firstOrNull(), isParty) }
    }

    /** Opens the viewer on the Party tab. */
    private fun openParty(args: Array<String>) {
        SBOKotlin.mc.schedule { open(party = true) }
    }

    private fun EffectScope.loadCategories(dataDelegate: State<CategoriesData>, errorDelegate: State<String?>) {
        PartyCategories.get { loaded: CategoriesData? ->
            if (loaded != null) setData(dataDelegate, loaded)
            else setError(errorDelegate, "Could not load the categories from the SBO server.")
        }
    }

    private fun EffectScope.rememberCategory(categoryDelegate: State<String>) {
        // This is kept on the object, so the choice outlives the screen.
        lastCategory = getCategory(categoryDelegate)
    }
}
