package net.selvotec.mod.profileviewer

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import net.selvotec.mod.partyfinder.api.GeneralStats
import net.selvotec.mod.partyfinder.api.Networth
import net.selvotec.mod.partyfinder.api.PlayerStats
import net.selvotec.mod.partyfinder.api.TrackingData

/** Profile data shown by the viewer, plus when it was loaded. */
data class ViewedProfile(
    val uuid: String,
    val name: String,
    val stats: Map<String, Map<String, Map<String, JsonElement>>>,
    val tracking: TrackingData? = null,
    val profile: String? = null,
    val dataAt: Long? = null,
    /** Client time after which this data should be refetched. */
    val refreshAt: Long = 0,
    val networth: Networth? = null,
    val skillAverage: Double? = null,
    val general: GeneralStats? = null,
    /** category → value key → mode → player → stat → value. */
    val byOption: Map<String, Map<String, Map<String, Map<String, Map<String, JsonElement>>>>> = emptyMap(),
    val items: PlayerItems? = null,
) {
    /**
     * Builds from API stats loaded at loadedAt. Blank profile names and non-positive dataAt become
     * null, so neither is shown. refreshIn is scaled by 1000 and added to loadedAt: refreshIn 60
     * with loadedAt 1_000_000 gives refreshAt 1_060_000. The skill average from general wins, and
     * the top-level value is used only when general or its value is null.
     */
    constructor(player: PlayerStats, loadedAt: Long) : this(
        uuid = player.uuid,
        name = player.name,
        stats = player.stats,
        tracking = player.tracking,
        profile = player.profileName?.takeIf { it.isNotBlank() },
        dataAt = player.dataAt?.takeIf { it > 0 },
        refreshAt = loadedAt + player.refreshIn * 1_000L,
        networth = player.networth,
        skillAverage = player.general?.skillAverage ?: player.skillAverage,
        general = player.general,
        byOption = player.byOption,
        items = ProfileViewerApi.items(player.uuid, player.items),
    )

    /** Look a stat up by id across every category/mode bucket. */
    fun anyStat(statId: String): JsonElement? =
        stats.values.asSequence()
            .flatMap { it.values }
            .firstNotNullOfOrNull { it[statId] }

    /** True only when the "ironman" stat is a primitive with value true. */
    val ironman: Boolean get() = (anyStat("ironman") as? JsonPrimitive)?.booleanOrNull == true
}
