/*
 * Holds a serializable badge configuration that has both flat fields and optional per-part places
 * and colors. Reads resolve each part from the per-part data first and fall back to the flat
 * fields. Writes first capture every part's effective places and colors, change one part, and then
 * withStyle rewrites the flat fields from that capture so both views agree. Every modifier returns
 * a copy.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BadgeSettings(
    val enabled: Boolean,
    val stat: String,
    val color: String,
    val colorTo: String? = null,
    val colorName: Boolean = true,
    val colorLevel: Boolean = false,
    val teamTag: Boolean = true,
    val teamTagIn: List<String>? = null,
    @SerialName("in") val places: BadgePlaces? = null,
    val colors: BadgeColors? = null,
) {
    /** Team-tag places: the explicit list if present, otherwise all or none depending on [teamTag]. */
    val teamTagPlaces: Set<String>
        get() = teamTagIn?.toSet() ?: if (teamTag) TeamTagPlace.ALL else emptySet()

    /**
     * Places are stored in TeamTagPlace.ALL order. An empty set stores an empty list rather than
     * null, so teamTagPlaces returns empty instead of falling back to all places.
     */
    fun withTeamTagPlaces(places: Set<String>): BadgeSettings {
        val ordered = TeamTagPlace.ALL.filter { it in places }
        return copy(teamTag = places.isNotEmpty(), teamTagIn = ordered)
    }

    /**
     * With no explicit places and enabled true but colorName false, "name" resolves to empty.
     * "rank" stays empty until it is set explicitly.
     */
    fun placesOf(part: String): Set<String> =
        places?.get(part)?.toSet()
            ?: when (part) {
                "logo" -> if (enabled) TeamTagPlace.ALL else emptySet()
                "name" -> if (enabled && colorName) TeamTagPlace.ALL else emptySet()
                "level" -> if (enabled && colorLevel) TeamTagPlace.LEVEL else emptySet()
                else -> emptySet()
            }

    /**
     * Parts without their own entry share the flat color and colorTo pair.
     */
    fun colorOf(part: String): PartColor =
        colors?.get(part) ?: PartColor(color, colorTo)

    fun withPlaces(part: String, places: Set<String>): BadgeSettings =
        withStyle(
            styledPlaces().with(part, TeamTagPlace.ALL.filter { it in places }),
            styledColors(),
        )

    fun withColor(part: String, color: PartColor): BadgeSettings =
        withStyle(styledPlaces(), styledColors().with(part, color))

    /**
     * Captures every part's resolved places, so switching to explicit places keeps parts that were
     * still on defaults.
     */
    private fun styledPlaces() = BadgePlaces(
        logo = TeamTagPlace.ALL.filter { it in placesOf("logo") },
        name = TeamTagPlace.ALL.filter { it in placesOf("name") },
        level = TeamTagPlace.ALL.filter { it in placesOf("level") },
        rank = TeamTagPlace.ALL.filter { it in placesOf("rank") },
    )

    private fun styledColors() = BadgeColors(
        stat = colorOf("stat"),
        name = colorOf("name"),
        level = colorOf("level"),
        tag = colorOf("tag"),
        rank = colorOf("rank"),
    )

    /**
     * Applies the per-part style and keeps the flat fields ([enabled], [color], [colorTo],
     * [colorName], [colorLevel]) in sync with it.
     */
    private fun withStyle(places: BadgePlaces, colors: BadgeColors): BadgeSettings {
        // The name part's color becomes the flat color pair.
        val baseline = colors.name ?: PartColor(color, colorTo)
        // Places on any part turn the badge on. For example, rank-only places give enabled true
        // and colorName false.
        val enabled = places.logo.isNotEmpty() || places.name.isNotEmpty() ||
            places.level.isNotEmpty() || places.rank.isNotEmpty()
        return copy(
            enabled = enabled,
            color = baseline.color,
            colorTo = baseline.to,
            colorName = places.name.isNotEmpty(),
            colorLevel = places.level.isNotEmpty(),
            places = places,
            colors = colors,
        )
    }
}
