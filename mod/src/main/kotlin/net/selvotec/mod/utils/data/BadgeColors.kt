/*
 * Stores an optional, serializable color for each badge part, with lookup by string key and
 * copy-on-write update for the five known parts.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

@Serializable
data class BadgeColors(
    val stat: PartColor? = null,
    val name: PartColor? = null,
    val level: PartColor? = null,
    val tag: PartColor? = null,
    val rank: PartColor? = null,
) {
    fun get(part: String): PartColor? = when (part) {
        "stat" -> stat
        "name" -> name
        "level" -> level
        "tag" -> tag
        "rank" -> rank
        else -> null
    }

    /**
     * An unknown part key returns this instance unchanged, so no new parts can be added; get
     * likewise yields null for such keys.
     */
    fun with(part: String, color: PartColor): BadgeColors = when (part) {
        "stat" -> copy(stat = color)
        "name" -> copy(name = color)
        "level" -> copy(level = color)
        "tag" -> copy(tag = color)
        "rank" -> copy(rank = color)
        else -> this
    }
}
