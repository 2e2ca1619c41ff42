/*
 * Carries one player's serialized display settings and decides, for each part and place, whether
 * it is shown and in which color.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerCustomizer(
    val uuid: String,
    val name: String,
    val rank: String,
    val color: String,
    val to: String? = null,
    val level: Boolean? = null,
    private val plainName: Boolean? = null,
    val label: String? = null,
    val value: String? = null,
    @SerialName("in") val places: CustomizerPlaces? = null,
    val colors: CustomizerColors? = null,
    val look: CustomizerLook? = null,
) {
    fun shows(
        part: String,
        place: String,
    ): Boolean =
        if (places != null) {
            places.get(part).contains(place)
        } else {
            // Without places: name shows unless plainName is true (null counts as shown), stat
            // only at head, level needs level true, unknown parts stay hidden.
            when (part) {
                "logo" -> true
                "name" -> plainName != true
                "stat" -> place == "head"
                "level" -> level == true && place in TeamTagPlace.LEVEL
                else -> false
            }
        }

    /**
     * Falls back to the base color and to when colors or its entry is missing.
     */
    fun colorOf(part: String): PartColor = colors?.get(part) ?: PartColor(color, to)
}
