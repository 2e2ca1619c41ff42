/*
 * Serializable snapshot of known pets, an optional active value and a timestamp; every field
 * defaults, so missing keys still decode.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

@Serializable
data class PetState(
    val pets: List<KnownPet> = emptyList(),
    val active: Int? = null,
    val at: Long = 0L
)
