/*
 * Serializable team member record that works out its tag places from optional settings.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.Serializable

@Serializable
data class TeamMember(
    val uuid: String,
    val name: String,
    val rank: String,
    private val nameTag: Boolean = false,
    private val tagIn: List<String>? = null,
) {
    /**
     * A non-null tagIn wins, even if empty; otherwise nameTag picks TeamTagPlace.ALL or nothing.
     */
    val tagPlaces: Set<String>
        get() = tagIn?.toSet() ?: if (nameTag) TeamTagPlace.ALL else emptySet()
}
