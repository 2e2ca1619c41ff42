/*
 * Holds the serializable customizer settings, in which explicit per-part places and colors take
 * priority over the flat flags (enabled, colorName, colorLevel, color, colorTo). placesOf and
 * colorOf resolve each part, falling back to those flags when the part has no entry. withPlaces
 * and withColor snapshot every part's effective style, change one part, and pass the result to
 * withStyle, which rewrites the flags to match.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomizerSettings(
    val enabled: Boolean,
    val stat: String,
    val color: String,
    private val colorTo: String? = null,
    private val colorName: Boolean = true,
    private val colorLevel: Boolean = false,
    private val teamTag: Boolean = true,
    private val teamTagIn: List<String>? = null,
    @SerialName("in") val places: CustomizerPlaces? = null,
    val colors: CustomizerColors? = null,
    val look: CustomizerLook? = null,
) {
    /**
     * An explicit teamTagIn list wins even when teamTag is false; an empty list yields an empty
     * set.
     */
    val teamTagPlaces: Set<String> get() = teamTagIn?.toSet()
        ?: if (teamTag) TeamTagPlace.ALL else emptySet()

    fun withTeamTagPlaces(places: Set<String>): CustomizerSettings {
        // Filtering TeamTagPlace.ALL drops unknown names and keeps ALL's order.
        val normalized = TeamTagPlace.ALL.filter { it in places }
        return copy(teamTag = places.isNotEmpty(), teamTagIn = normalized)
    }

    fun placesOf(part: String): Set<String> {
        // An explicit entry wins even if it is empty. Otherwise, for example, "level" with enabled
        // true and colorLevel false yields an empty set.
        places?.get(part)?.let { return it.toSet() }
        return when (part) {
            "logo" -> if (enabled) TeamTagPlace.ALL else emptySet()
            "name" -> if (enabled && colorName) TeamTagPlace.ALL else emptySet()
            "stat" -> if (enabled) setOf("head") else emptySet()
            "level" -> if (enabled && colorLevel) TeamTagPlace.LEVEL else emptySet()
            else -> emptySet()
        }
    }

    fun colorOf(part: String): PartColor {
        // Without an explicit color, the part falls back to the base color, with colorTo as the
        // gradient end.
        colors?.get(part)?.let { return it }
        return PartColor(color, colorTo)
    }

    fun withPlaces(part: String, places: Set<String>): CustomizerSettings {
        // Every part's defaults are made explicit first, so that recomputing enabled in withStyle
        // cannot change the places of parts that were still using the defaults.
        val current = styledPlaces()
        val normalized = TeamTagPlace.ALL.filter { it in places }
        return withStyle(current.with(part, normalized), styledColors())
    }

    fun withColor(part: String, color: PartColor): CustomizerSettings =
        withStyle(styledPlaces(), styledColors().with(part, color))

    private fun styledPlaces() = CustomizerPlaces(
        logo = placesOf("logo").let { set -> TeamTagPlace.ALL.filter { it in set } },
        name = placesOf("name").let { set -> TeamTagPlace.ALL.filter { it in set } },
        level = placesOf("level").let { set -> TeamTagPlace.ALL.filter { it in set } },
        rank = placesOf("rank").let { set -> TeamTagPlace.ALL.filter { it in set } },
        stat = placesOf("stat").let { set -> TeamTagPlace.ALL.filter { it in set } },
    )

    private fun styledColors() = CustomizerColors(
        stat = colorOf("stat"),
        name = colorOf("name"),
        level = colorOf("level"),
        tag = colorOf("tag"),
        rank = colorOf("rank"),
    )

    // Derives the legacy flags from the per-part places and colors.
    private fun withStyle(places: CustomizerPlaces, colors: CustomizerColors): CustomizerSettings {
        val name = colors.name ?: PartColor(color, colorTo)
        // For example, stat shown only in "head" makes enabled true while colorName and colorLevel
        // become false.
        val enabled = places.logo.isNotEmpty() ||
            !places.stat.isNullOrEmpty() ||
            places.name.isNotEmpty() ||
            places.level.isNotEmpty() ||
            places.rank.isNotEmpty()
        return copy(
            enabled = enabled,
            color = name.color,
            colorTo = name.to,
            colorName = places.name.isNotEmpty(),
            colorLevel = places.level.isNotEmpty(),
            places = places,
            colors = colors,
        )
    }
}
