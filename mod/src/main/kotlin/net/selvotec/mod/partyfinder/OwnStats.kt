package net.selvotec.mod.partyfinder

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.MemberView
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.ProfileBody
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.SboKey
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.cloud.CloudSync
import net.selvotec.mod.utils.events.Register

/**
 * Follows the SkyBlock profile from chat and serves our own stats from the shared cache.
 */
object OwnStats {
    // Hypixel's chat lines that tell the current SkyBlock profile
    private val profileIdRegex = Regex("""^Profile ID: ([0-9a-fA-F-]{32,36})$""")
    /**
     * Hypixel sends the name line before the ID line, so the name waits in profileName until the
     * ID arrives.
     */
    private val profileNameRegex = Regex("""^(?:You are playing on profile|Your profile was changed to): (\w+)(?: \(.+\))?$""")

    private var profileId: String? = null
    private var profileName: String? = null

    /** The last SkyBlock profile id seen in chat. */
    fun profileId(): String? = profileId

    /**
     * The account identity, lowercase-free of dashes as read from the player; falls back to
     * [Player.accountUuid] when the player's uuid is empty.
     */
    fun uuid(): String {
        val uuid = Player.UUIDString.replace("-", "")
        return uuid.ifEmpty { Player.accountUuid() }
    }

    fun init() {
        Register.onChatMessage(profileNameRegex, true) { _, match ->
            profileName = match.groupValues[1]
        }
        Register.onChatMessage(profileIdRegex, true) { _, match ->
            onProfileId(match.groupValues[1])
        }
    }

    private fun onProfileId(id: String) {
        // Dashed and undashed forms of the same ID give one key.
        val key = id.replace("-", "").lowercase()
        profileName?.let { DataManager.rememberProfileName(key, it) }
        // Cleared so a name is never attached to a later, different ID.
        profileName = null
        DataManager.switchProfile(key)
        CloudSync.onSkyBlockProfile()

        // Everything above runs even on a repeat of the same ID. The comparison ignores case only,
        // so the same ID with and without dashes counts as a change.
        if (id.equals(profileId, ignoreCase = true)) return

        // The first ID after start is not a switch, so nothing is cleared or reloaded.
        val switched = profileId != null
        profileId = id
        fun reload() {
            if (switched) {
                clear()
                PartyPlayer.load()
            }
        }

        // Without a key the profile is not reported to the backend.
        if (SboKey.get().isBlank()) {
            reload()
            return
        }
        // Reloading runs after the report either way, whether it succeeds or fails.
        PartyFinderApi.reportProfile(
            ProfileBody(id),
            { error ->
                SBOKotlin.logger.warn("[SBO] Profile not sent: ${error.message}")
                reload()
            },
            { reload() },
        )
    }

    /** Forget our stats. Right after changing profile, filters show the new profile's data. */
    fun clear() {
        PlayerStatsCache.forget(uuid())
    }

    /** The stat-affecting [options] of a game, with each option's default where none is set. */
    fun statOptions(target: PartyTarget, options: Map<String, String> = emptyMap()): Map<String, String> =
        target.options
            .filter { it.affectsStats }
            .associate { it.id to (options[it.id] ?: it.default) }

    /** Our last-known stats for [target], if anything was cached *for these [options]*. */
    fun cached(target: PartyTarget, options: Map<String, String> = emptyMap()): MemberView? =
        PlayerStatsCache.cached(uuid())?.member(target.partyType, target.subType, statOptions(target, options))

    private fun noStats() = PfError("NO_PROFILE", "No stats found")

    /** Get our stats for [target] under [options] set in the filter; [onError] gets NO_PROFILE when there are none. */
    fun get(
        target: PartyTarget,
        options: Map<String, String> = emptyMap(),
        force: Boolean = false,
        onError: (PfError) -> Unit,
        callback: (MemberView) -> Unit,
    ) {
        PlayerStatsCache.own(force, onError = onError) { stats ->
            stats.member(target.partyType, target.subType, statOptions(target, options))?.let(callback) ?: onError(noStats())
        }
    }

    /** One data load that answers for every member of [targets]. */
    fun getAll(
        targets: List<PartyTarget>,
        onError: (PfError) -> Unit,
        callback: (PartyTarget, MemberView) -> Unit,
    ) {
        // A load failure reaches onError once. A target with no stats gets its own NO_PROFILE.
        PlayerStatsCache.own(onError = onError) { stats ->
            for (target in targets) {
                stats.member(target.partyType, target.subType, statOptions(target))
                    ?.let { callback(target, it) } ?: onError(noStats())
            }
        }
    }

    /**
     * Get our stats for several slots that is: (target + filter options) with one request.
     * [callback] fires per slot, [onError] per failed slot whenever data for them could not be read.
     */
    fun getMany(
        wanted: List<Pair<PartyTarget, Map<String, String>>>,
        onError: (PartyTarget, Map<String, String>, PfError) -> Unit,
        callback: (PartyTarget, Map<String, String>, MemberView) -> Unit,
    ) {
        // A load failure is reported to every requested slot, with its target and options.
        PlayerStatsCache.own(
            onError = { error -> wanted.forEach { (target, options) -> onError(target, options, error) } },
        ) { stats ->
            for ((target, options) in wanted) {
                stats.member(target.partyType, target.subType, statOptions(target, options))
                    ?.let { callback(target, options, it) } ?: onError(target, options, noStats())
            }
        }
    }
}
