/*
 * Holds a player's profile data for viewing. The secondary constructor builds it from a
 * PlayerStats response, dropping blank profile names and non-positive times and turning the
 * refresh delay in seconds into an absolute System.nanoTime deadline. anyStat searches the nested
 * stats maps, ironman reads a boolean through it, and refreshWaitMillis reports the time left
 * before that deadline.
 */
package net.selvotec.mod.profileviewer

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import net.selvotec.mod.partyfinder.api.GeneralStats
import net.selvotec.mod.partyfinder.api.Networth
import net.selvotec.mod.partyfinder.api.PlayerStats
import net.selvotec.mod.partyfinder.api.TrackingData

data class ViewedProfile(
    val uuid: String,
    val name: String,
    val stats: Map<String, Map<String, Map<String, JsonElement>>>,
    val tracking: TrackingData? = null,
    val profile: String? = null,
    val dataAt: Long? = null,
    val refreshAtNanos: Long? = null,
    val networth: Networth? = null,
    val skillAverage: Double? = null,
    val general: GeneralStats? = null,
    val byOption: Map<String, Map<String, Map<String, Map<String, Map<String, JsonElement>>>>> = emptyMap(),
    val items: PlayerItems? = null
) {
    /**
     * loadedAtNanos must come from System.nanoTime's clock; refreshIn 30 gives loadedAtNanos plus
     * 30,000,000,000.
     */
    constructor(player: PlayerStats, loadedAtNanos: Long) : this(
        uuid = player.uuid,
        name = player.name,
        stats = player.stats,
        tracking = player.tracking,
        profile = player.profileName.takeUnless { it.isBlank() },
        dataAt = player.dataAt.takeIf { it > 0 },
        refreshAtNanos = player.refreshIn
            .takeIf { it > 0 }
            ?.let { loadedAtNanos + TimeUnit.SECONDS.toNanos(it.toLong()) },
        networth = player.networth,
        skillAverage = player.general?.skillAverage ?: player.skillAverage,
        general = player.general,
        byOption = player.byOption,
        items = ProfileViewerApi.items(player.uuid, player.items)
    )

    // First value for the stat found in any section of any profile entry.
    fun anyStat(statId: String): JsonElement? {
        // Stops at the first section holding the key, in map iteration order.
        return stats.values.asSequence().flatMap { it.values }.firstNotNullOfOrNull { it[statId] }
    }

    /**
     * False when the stat is missing, not a primitive or not a boolean.
     */
    val ironman: Boolean
        get() = (anyStat("ironman") as? JsonPrimitive)?.booleanOrNull == true

    fun refreshWaitMillis(): Long {
        val refreshAt = this.refreshAtNanos ?: return 0L
        val millis = TimeUnit.NANOSECONDS.toMillis(refreshAt - System.nanoTime())
        // Waits under one second, including deadlines already passed, count as zero.
        return if (millis < 1000L) 0L else millis
    }
}
