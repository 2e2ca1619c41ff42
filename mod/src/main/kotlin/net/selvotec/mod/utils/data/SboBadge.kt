/*
 * Holds a serializable badge and answers, for each display part and place, whether the badge shows
 * there and in what colour, preferring its optional per-part data over its base fields.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SboBadge(
    val uuid: String,
    val name: String,
    val rank: String,
    val color: String,
    val to: String? = null,
    val level: Boolean? = null,
    val plainName: Boolean? = null,
    val label: String? = null,
    val value: String? = null,
    @SerialName("in") val places: BadgePlaces? = null,
    val colors: BadgeColors? = null
) {
    /**
     * An explicit places value alone decides; otherwise "logo" always shows, "name" shows unless
     * plainName is true, and "level" shows only when level is true and the place is allowed.
     */
    fun shows(part: String, place: String): Boolean {
        places?.let {
            return it.get(part).contains(place)
        }
        // Without explicit places, fall back to the badge's own flags
        return when (part) {
            "logo" -> return true
            "name" -> return plainName != true
            "level" -> return level == true && TeamTagPlace.LEVEL.contains(place)
            else -> false
        }
    }

    fun colorOf(part: String): PartColor {
        // A colour set for this part wins; otherwise the part gets a PartColor built from color
        // and to.
        colors?.get(part)?.let { return it }
        return PartColor(color, to)
    }
}
