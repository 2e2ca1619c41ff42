package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamMember(
    val uuid: String,
    val name: String,
    val rank: String,
    val nameTag: Boolean = false,
    val tagIn: List<String>? = null,
) {
    // An explicit tagIn list wins; otherwise nameTag turns on every place.
    val tagPlaces: Set<String>
        get() = tagIn?.toSet() ?: if (nameTag) TeamTagPlace.ALL else emptySet()
}
