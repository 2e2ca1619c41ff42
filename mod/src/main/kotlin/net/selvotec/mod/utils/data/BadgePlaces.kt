/*
 * Holds four serializable string lists, one per badge part, and reads or replaces a list by the
 * part's name. Any unrecognised name reads as empty.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

@Serializable
data class BadgePlaces(
    val logo: List<String> = emptyList(),
    val name: List<String> = emptyList(),
    val level: List<String> = emptyList(),
    val rank: List<String> = emptyList()
) {
    fun get(part: String) = when (part) {
        "logo" -> logo
        "name" -> name
        "rank" -> rank
        "level" -> level
        else -> emptyList()
    }

    /**
     * Returns a new copy with one list replaced; an unrecognised part returns this same instance
     * unchanged.
     */
    fun with(part: String, places: List<String>) = when (part) {
        "logo" -> copy(logo = places)
        "name" -> copy(name = places)
        "rank" -> copy(rank = places)
        "level" -> copy(level = places)
        else -> this
    }
}
