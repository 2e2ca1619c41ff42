package net.selvotec.mod.profileviewer

import net.selvotec.mod.partyfinder.OwnStats
import net.selvotec.mod.partyfinder.PartyPlayer
import net.selvotec.mod.partyfinder.PlayerStatsCache
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.PlayerStats
import net.selvotec.mod.utils.Player

/**
 * The loaders the Profile Viewer pulls with. Own-profile and other-player loads resolve through
 * [PlayerStatsCache]; this object only translates the results into [ViewedProfile]s.
 */
object ProfileViewerApi {
    /** How many decoded inventory records to keep. */
    private const val ITEMS_KEPT = 6

    /** A decoded packed blob together with the bytes it was decoded from - see [items]. */
    private class UnpackedItems(val packed: String, val items: PlayerItems)

    /** Access-ordered, so the first key is the least recently used. */
    private val unpacked = LinkedHashMap<String, UnpackedItems>(16, 0.75f, true)

    /**
     * Decode a profile's packed blob, or `null` when there is no blob or it does not decode. Each UUID's
     * decode is kept until different bytes arrive for it, with at most [ITEMS_KEPT] entries kept and the
     * least recently used one dropped first.
     */
    fun items(uuid: String, packed: String?): PlayerItems? {
        if (packed == null) return null
        synchronized(unpacked) {
            // In an access-ordered map even a read reorders entries, so lookups need the lock too;
            // this one marks the UUID most recently used even when its bytes differ.
            unpacked[uuid]
                ?.takeIf { it.packed == packed }
                ?.let { return it.items }
        }
        // Decode outside the lock so one slow parse never blocks the cache for everyone else.
        val items = PlayerItems.unpack(packed) ?: return null
        /**
         * Re-check under the lock because another thread may have stored this UUID during the
         * decode. Storing a seventh UUID drops the one read longest ago, while changed bytes
         * overwrite their entry in place.
         */
        return synchronized(unpacked) {
            unpacked[uuid]
                // Another thread stored the same bytes first: hand back its decode rather than ours.
                ?.takeIf { it.packed == packed }
                ?.items
                ?: items
                    .also { unpacked[uuid] = UnpackedItems(packed, it) }
                    .also { while (unpacked.size > ITEMS_KEPT) unpacked.remove(unpacked.keys.first()) }
        }
    }

    /** The entry's stats plus when they were fetched. */
    private fun PlayerStats.viewed() = ViewedProfile(this, PlayerStatsCache.loadedAtNanos(uuid) ?: System.nanoTime())

    /** Already-loaded stats for [nameOrUuid], or null when none is in the cache. */
    fun cached(nameOrUuid: String): ViewedProfile? = PlayerStatsCache.cached(nameOrUuid)?.viewed()

    /**
     * Look [name] up. For our own profile, [force] reloads our stats; otherwise the lookup goes through
     * [PlayerStatsCache], with [fromCache] passed along.
     */
    fun player(name: String, force: Boolean, fromCache: Boolean = false, onError: (PfError) -> Unit, onDone: (ViewedProfile) -> Unit) {
        // Counts as our own profile only when the name matches case-insensitively and our UUID is
        // known; otherwise it goes through the general player lookup.
        val own = name.equals(Player.name ?: Player.accountName(), ignoreCase = true) &&
            OwnStats.uuid().isNotEmpty()

        // On a refresh of our own profile, fromCache is not used.
        if (own && force) PartyPlayer.reloadStats(onError) { onDone(it.viewed()) }
        else if (own) PlayerStatsCache.own(fromCache = fromCache, onError = onError) { onDone(it.viewed()) }
        else PlayerStatsCache.player(name, force, fromCache, true, onError) { onDone(it.viewed()) }
    }

    /** How many teammates [party] will pull. */
    const val MAX_OTHERS = 5

    /**
     * Load a batch of players by UUID, at most [MAX_OTHERS] of them, and come back with them.
     */
    fun party(uuids: List<String>, onError: (PfError) -> Unit, onDone: (List<ViewedProfile>) -> Unit) {
        // Extra UUIDs are dropped unloaded: of seven, only the first five are fetched.
        PlayerStatsCache.players(uuids.take(MAX_OTHERS), onError) { onDone(it.map { stats -> stats.viewed() }) }
    }
}
