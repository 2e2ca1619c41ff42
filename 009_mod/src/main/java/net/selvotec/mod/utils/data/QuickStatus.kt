/*
 * Holds a sell price and a buy price as one serializable value.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer covering both Double fields.
 */
@Serializable
data class QuickStatus (
    val sellPrice: Double,
    val buyPrice: Double
)
