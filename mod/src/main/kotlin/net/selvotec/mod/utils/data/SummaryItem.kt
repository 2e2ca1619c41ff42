/*
 * Serializable value pairing an amount and an order count with a price per unit.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

@Serializable
data class SummaryItem(
    val amount: Int,
    val pricePerUnit: Double,
    val orders: Int
)
