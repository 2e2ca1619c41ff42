package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

/** The player's known pets and which one is active. */
@Serializable
data class PetState(
    val pets: List<KnownPet> = emptyList(),
    val active: Int? = null,
    val at: Long = 0,
)
