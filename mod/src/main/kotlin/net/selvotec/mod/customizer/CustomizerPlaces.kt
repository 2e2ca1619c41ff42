/*
 * Holds, per part name, the list of places where each customizer part appears, and can read or
 * replace one part's places by name.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The four list fields are always serialized, even when empty; stat is not, and null means it
 * derives from logo.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CustomizerPlaces(@EncodeDefault val logo: List<String> = emptyList(), @EncodeDefault val name: List<String> = emptyList(), @EncodeDefault val level: List<String> = emptyList(), @EncodeDefault val rank: List<String> = emptyList(), val stat: List<String>? = null) {
    /**
     * Unknown part names yield an empty list. For example, with stat null and logo ["head",
     * "side"], "stat" returns ["head"].
     */
    fun get(part: String): List<String> {
        return when (part) {
            "logo" -> logo
            "name" -> name
            "rank" -> rank
            // Without explicit stat places, stats are shown at the head only if the logo is there
            "stat" -> stat ?: listOfNotNull("head".takeIf { logo.contains(it) })
            "level" -> level
            else -> emptyList()
        }
    }

    /**
     * Returns a changed copy, or this same instance for an unknown part. Setting "stat" makes it
     * explicit, so get stops deriving it from logo.
     */
    fun with(part: String, places: List<String>): CustomizerPlaces {
        return when (part) {
            "logo" -> copy(logo = places)
            "name" -> copy(name = places)
            "rank" -> copy(rank = places)
            "stat" -> copy(stat = places)
            "level" -> copy(level = places)
            else -> this
        }
    }
}
