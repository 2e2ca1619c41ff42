package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * Pet entry of the Diana guide.
 *
 * Fields:
 *   type     - The pet type name.
 *   tier     - The pet rarity.
 *   heldItem - The held item name.
 */
@Serializable
data class GuidePet(
    val type: String,
    val tier: String,
    val heldItem: String
)
