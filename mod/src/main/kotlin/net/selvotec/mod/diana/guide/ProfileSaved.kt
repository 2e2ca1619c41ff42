package net.selvotec.mod.diana.guide

import kotlinx.serialization.KSerializer

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.OwnStats
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.utils.data.LocalStore

/**
 * One of the player's own saved things, kept per profile in a local store.
 *
 * The key is the player's UUID plus the current profile id, so each profile
 * keeps its own saved value.
 *
 * The saved entry is read once for the current profile and then held in memory
 * until the profile changes.
 *
 * Pass [toFile] when the stored form should differ from the shown form.
 */
class ProfileSaved<T>(
    fileName: String,
    private val serializer: KSerializer<T>,
    private val what: String,
) {
    private val store = LocalStore(fileName)

    /** The profile key [value] was loaded for, so a profile switch re-reads. */
    private var loadedKey: String? = null

    @Volatile private var value: T? = null

    /** The shown form, or null if nothing readable is saved for this profile. */
    @Synchronized
    fun get(): T? {
        val key = key() ?: return value // profile unknown: keep what's here
        if (key == loadedKey) return value
        // Set before decoding, so an unreadable entry caches null and is not retried until the
        // profile key changes.
        loadedKey = key
        value = store.get(key)?.let { raw ->
            runCatching { PartyFinderApi.json.decodeFromString(serializer, raw) }
                .onFailure { SBOKotlin.logger.warn("[SBO] Could not read the saved $what", it) }
                .getOrNull()
        }
        return value
    }

    /** Saves [next]. The store keeps [toFile] when given, else [next] itself. */
    @Synchronized
    fun set(next: T, toFile: T = next) {
        // Kept in memory even with no known profile; nothing is written then, and a later get()
        // under a known key replaces it.
        value = next
        val key = key() ?: run { loadedKey = null; return }
        // Marking the key loaded makes the next get() return next instead of re-reading the store,
        // which may hold the differing toFile form.
        loadedKey = key
        runCatching { store.set(key, PartyFinderApi.json.encodeToString(serializer, toFile)) }
            .onFailure { SBOKotlin.logger.warn("[SBO] Could not save $what", it) }
    }

    /** Player UUID plus profile id (dash-free, lowercase), or null when the profile is unknown. */
    private fun key(): String? {
        val profile = OwnStats.profileId() ?: return null
        // Profile "AB-12" gives "<uuid>:ab12".
        return OwnStats.uuid() + ":" + profile.replace("-", "").lowercase()
    }
}
