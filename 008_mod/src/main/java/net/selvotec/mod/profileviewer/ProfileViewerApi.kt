package net.selvotec.mod.profileviewer

import net.selvotec.mod.partyfinder.OwnStats
import net.selvotec.mod.partyfinder.PartyPlayer
import net.selvotec.mod.partyfinder.PlayerStatsCache
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.PlayerStats
import net.selvotec.mod.utils.Player

/** Profile lookups for the profile viewer, backed by [PlayerStatsCache]. */
object ProfileViewerApi {

    const val MAX_OTHERS = 5

    /**
     * Unpacked items per player in access order; the least recently used entries are dropped
     * beyond [ITEMS_KEPT].
     */
    private val unpacked = LinkedHashMap<String, UnpackedItems>(16, 0.75f, true)
    /**
     * Eviction trims the map back to this size after each insert.
     */
    private const val ITEMS_KEPT = 6

    private class UnpackedItems(val packed: String, val items: PlayerItems)

    /**
     * The unpacked inventories for [packed], decoded at most once per packed blob. Null when
     * [packed] is null or cannot be unpacked; a failed unpack is not cached.
     */
    fun items(uuid: String, packed: String?): PlayerItems? {
        if (packed == null) return null
        synchronized(unpacked) {
            // In an access-ordered map this read also marks the entry as most recently used.
            unpacked[uuid]?.let { if (it.packed == packed) return it.items }
        }
        /**
         * Unpacking runs outside the lock so a slow decode never blocks other lookups.
         */
        val items = PlayerItems.unpack(packed) ?: return null
        synchronized(unpacked) {
            // Another thread may have stored the same blob while this one decoded; its result is
            // returned so callers share one instance.
            unpacked[uuid]?.let { if (it.packed == packed) return it.items }
            unpacked[uuid] = UnpackedItems(packed, items)
            // With access order, the first key is the least recently used one.
            while (unpacked.size > ITEMS_KEPT) unpacked.remove(unpacked.keys.first())
        }
        return items
    }

    /** Stamped with the time the stats were loaded, or now if that is unknown. */
    private fun viewed(stats: PlayerStats) =
        ViewedProfile(stats, PlayerStatsCache.loadedAt(stats.uuid) ?: System.currentTimeMillis())

    fun cached(nameOrUuid: String): ViewedProfile? =
        PlayerStatsCache.cached(nameOrUuid)?.let(::viewed)

    /**
     * Your own profile is reloaded through [PartyPlayer] on refresh and otherwise read from
     * [PlayerStatsCache]; other players are looked up through [PlayerStatsCache].
     */
    fun player(
        name: String,
        refresh: Boolean,
        fromCache: Boolean = false,
        onError: (PfError) -> Unit,
        onDone: (ViewedProfile) -> Unit,
    ) {
        // The name match ignores case and falls back to the account name; it counts as your own
        // profile only once your own uuid is known.
        val own = name.equals(Player.name ?: Player.accountName(), true) && OwnStats.uuid().isNotEmpty()
        when {
            own && refresh -> PartyPlayer.reloadStats(onError) { onDone(viewed(it)) }
            own -> PlayerStatsCache.own(lenient = fromCache, onError = onError) { onDone(viewed(it)) }
            else -> PlayerStatsCache.player(name, refresh, lenient = fromCache, bypassLimit = true,
                onError) { onDone(viewed(it)) }
        }
    }

    /** Looks up at most [MAX_OTHERS] players. */
    fun party(uuids: List<String>, onError: (PfError) -> Unit, onDone: (List<ViewedProfile>) -> Unit) {
        // Uuids past the first MAX_OTHERS are dropped without an error.
        PlayerStatsCache.players(uuids.take(MAX_OTHERS), onError) { onDone(it.map(::viewed)) }
    }
}
