package net.selvotec.mod.partyfinder

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.MemberView
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.ProfileBody
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.SboKey
import net.selvotec.mod.utils.events.Register

/** The own-player half of the Party Finder data flow: profile ids and the profile
 *  report live here, stats reads delegate to [PlayerStatsCache]. */
object OwnStats {
    private var profileId: String? = null

    fun profileId(): String? = profileId

    /** The own account uuid without dashes. */
    fun uuid(): String = Player.UUIDString.replace("-", "").ifEmpty { Player.accountUuid() }

    fun init() {
        // Accepts the id with or without dashes, as 32 to 36 hex digits or dashes.
        Register.onChatMessage(Regex("^Profile ID: ([0-9a-fA-F-]{32,36})$"), true) { _, match ->
            onProfileId(match.groupValues[1])
        }
    }

    private fun onProfileId(id: String) {
        // The same id in other letter case counts as unchanged.
        if (id.equals(profileId, ignoreCase = true)) return
        // The first id seen is not a switch, so nothing is cleared or reloaded then.
        val switched = profileId != null
        profileId = id
        // A new profile invalidates the cached stats and the party player data of the old one.
        fun reload() { if (switched) { clear(); PartyPlayer.load() } }
        // Without a key the profile is not reported, but a switch still reloads.
        if (SboKey.get().isBlank()) return reload()
        // Reload runs after both failure and success, so a profile switch always refreshes the
        // cached data.
        PartyFinderApi.reportProfile(ProfileBody(id), {
            SBOKotlin.logger.warn("[SBO] Profile not sent: ${it.message}")
            reload()
        }) { reload() }
    }

    /** Drop the own cached stats. */
    fun clear() = PlayerStatsCache.forget(uuid())

    /** The stats read options for [target], defaults filled in. */
    fun statOptions(target: PartyTarget, options: Map<String, String> = emptyMap()): Map<String, String> =
        target.options.filter { it.affectsStats }.associate { it.id to (options[it.id] ?: it.default) }

    /**
     * Null when no own stats are cached or they hold no view for this target.
     */
    fun cached(target: PartyTarget, options: Map<String, String> = emptyMap()): MemberView? =
        PlayerStatsCache.cached(uuid())?.member(target.partyType, target.subType, statOptions(target, options))

    /**
     * Raised when loaded stats hold no member view for a target; getAll and getMany raise it per
     * target, so onError can fire several times.
     */
    private fun noStats() = PfError("NO_PROFILE", "No stats found")

    /** Load one target's stats. [callback] fires with the member view, [onError] otherwise. */
    fun get(
        target: PartyTarget,
        options: Map<String, String> = emptyMap(),
        force: Boolean = false,
        onError: (PfError) -> Unit,
        callback: (MemberView) -> Unit,
    ) = PlayerStatsCache.own(force, onError = onError) { stats ->
        stats.member(target.partyType, target.subType, statOptions(target, options))
            ?.let(callback) ?: onError(noStats())
    }

    /** Load the stats for several targets. */
    fun getAll(targets: List<PartyTarget>, onError: (PfError) -> Unit, callback: (PartyTarget, MemberView) -> Unit) =
        PlayerStatsCache.own(onError = onError) { stats ->
            targets.forEach { target ->
                stats.member(target.partyType, target.subType, statOptions(target))
                    ?.let { callback(target, it) } ?: onError(noStats())
            }
        }

    /** Load several targets, each with its own options.
     *  Results and errors are attributed per target. */
    fun getMany(
        wanted: List<Pair<PartyTarget, Map<String, String>>>,
        onError: (PartyTarget, Map<String, String>, PfError) -> Unit,
        callback: (PartyTarget, Map<String, String>, MemberView) -> Unit,
    ) = PlayerStatsCache.own(onError = { err -> wanted.forEach { (t, o) -> onError(t, o, err) } }) { stats ->
        wanted.forEach { (target, opts) ->
            stats.member(target.partyType, target.subType, statOptions(target, opts))
                ?.let { callback(target, opts, it) } ?: onError(target, opts, noStats())
        }
    }
}
