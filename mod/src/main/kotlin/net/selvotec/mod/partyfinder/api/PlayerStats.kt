package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The merged player blob.
 *
 * [stats] and [byOption] are kept as raw JSON trees.
 */
@Serializable
data class PlayerStats(
    val uuid: String,
    val name: String = "",
    val profileName: String = "",
    val dataAt: Long = 0L,
    val refreshIn: Int = 0,
    val skillAverage: Double? = null,
    val general: GeneralStats? = null,
    val networth: Networth? = null,
    val items: String? = null,
    /** Default stats: [partyType][subType][key] -> value. */
    val stats: Map<String, Map<String, Map<String, JsonElement>>> = emptyMap(),
    /**
     * Option-dependent overrides:
     * [partyType][subType][selectField][selectValue][key] -> value.
     * Merged shallowly over the default for the options the player picked.
     */
    val byOption: Map<String, Map<String, Map<String, Map<String, Map<String, JsonElement>>>>> = emptyMap(),
    val reported: Map<String, ReportedStat> = emptyMap(),
    val tracking: TrackingData? = null,
    val apisOff: List<String> = emptyList(),
    val oldData: Map<String, Long> = emptyMap(),
    val stale: Boolean = false
) {
    /**
     * Resolves the displayable values for a single party member.
     *
     * Starts from the default stat tree and shallow-merges in the override
     * for every picked option, in iteration order of [options].
     * Returns null when there is no default tree for the party type and sub type.
     */
    fun member(
        partyType: String,
        subType: String,
        options: Map<String, String> = emptyMap()
    ): MemberView? {
        // Without a default tree the options are never looked at.
        val defaults = stats[partyType]?.get(subType) ?: return null
        val overrideTree = byOption[partyType]?.get(subType) ?: emptyMap()

        // The `+` in the loop builds a new map each time, so `defaults` is never altered.
        var resolved: Map<String, JsonElement> = defaults
        for ((field, value) in options) {
            // An unknown field, or a value with no override entry, leaves the resolved stats
            // unchanged.
            val override = overrideTree[field]?.get(value) ?: continue
            // Keys from the override replace those already resolved, and each value is swapped
            // whole, never merged inside. A later option wins a shared key. Example: {a:1, b:2} +
            // {b:3} gives {a:1, b:3}.
            resolved = resolved + override
        }

        return MemberView(
            uuid = uuid,
            name = name,
            stats = resolved,
            reported = reported
        )
    }
}
