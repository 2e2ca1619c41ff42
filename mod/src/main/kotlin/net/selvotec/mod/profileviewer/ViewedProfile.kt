package net.selvotec.mod.profileviewer

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import net.selvotec.mod.partyfinder.PartyCategories
import net.selvotec.mod.partyfinder.api.GeneralStats
import net.selvotec.mod.partyfinder.api.Networth
import net.selvotec.mod.partyfinder.api.PlayerStats
import net.selvotec.mod.partyfinder.api.TrackingData

// A viewed player's stat snapshot.
data class ViewedProfile(
    val uuid: String,
    val name: String,
    val stats: Map<String, Map<String, Map<String, JsonElement>>>,
    val tracking: TrackingData? = null,
    val profile: String? = null,
    val dataAt: Long? = null,
    val refreshAtNanos: Long? = null,     // System.nanoTime() at which the next refresh is allowed
    val networth: Networth? = null,
    val skillAverage: Double? = null,     // general.skillAverage, falling back to the player's own value
    val general: GeneralStats? = null,
    val byOption: Map<String, Map<String, Map<String, Map<String, Map<String, JsonElement>>>>> = emptyMap(), // [category][subcategory][optionId][valueId][statId]
    val items: PlayerItems? = null,
    val apisOff: List<String> = emptyList(), // APIs the player has disabled (stats under them are hidden)
    val oldData: Map<String, Long> = emptyMap(),
) {
    /**
     * loadedAtNanos must come from System.nanoTime(), since refreshWaitMillis measures against it.
     * A blank profile name and a dataAt or refreshIn of zero or less are stored as null.
     */
    constructor(player: PlayerStats, loadedAtNanos: Long) : this(
        uuid = player.uuid,
        name = player.name,
        stats = player.stats,
        tracking = player.tracking,
        profile = player.profileName.ifBlank { null },
        dataAt = player.dataAt.takeIf { it > 0L },
        // refreshIn is in seconds, relative to when the data was loaded
        refreshAtNanos = player.refreshIn.takeIf { it > 0 }
            ?.let { loadedAtNanos + TimeUnit.SECONDS.toNanos(it.toLong()) },
        networth = player.networth,
        skillAverage = player.general?.skillAverage ?: player.skillAverage,
        general = player.general,
        byOption = player.byOption,
        items = ProfileViewerApi.items(player.uuid, player.items),
        apisOff = player.apisOff,
        oldData = player.oldData,
    )

    // First subcategory that has the stat wins.
    fun anyStat(statId: String): JsonElement? = stats.values.asSequence()
        .flatMap { it.values.asSequence() }
        .mapNotNull { it[statId] }
        .firstOrNull()

    // True when the player's API setting for one of this stat's source APIs is off.
    // A stat with no API dependency is never hidden by this.
    fun hiddenByApi(statId: String): Boolean =
        PartyCategories.stat(statId)?.apis.orEmpty().any { it in apisOff }

    // True when the profile's "ironman" stat is set to true.
    val ironman: Boolean get() = (anyStat("ironman") as? JsonPrimitive)?.booleanOrNull == true

    // Milliseconds until the next data refresh is allowed (0 = refresh now allowed).
    fun refreshWaitMillis(): Long {
        // With no refresh time known, refreshing is never held back.
        val at = refreshAtNanos ?: return 0L
        // The difference of two nanoTime readings is taken rather than comparing them directly,
        // which stays correct if the counter wraps. For example, data loaded with refreshIn 30,
        // read 10 s later, gives 20000.
        val ms = TimeUnit.NANOSECONDS.toMillis(at - System.nanoTime())
        // Under one second left counts as ready, so a wait shorter than 1000 ms is reported as 0,
        // and so is a passed deadline, whose difference is negative.
        return if (ms >= 1000) ms else 0L
    }
}
