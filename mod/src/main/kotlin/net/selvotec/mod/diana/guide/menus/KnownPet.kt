/*
 * Serializable record of a pet's type, tier, optional held item, UUID and skinned flag.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from decoded input.
 */
@Serializable
data class KnownPet(
    val type: String,
    val tier: String,
    val heldItem: String? = null,
    val uuid: String? = null,
    val skinned: Boolean = false
)
