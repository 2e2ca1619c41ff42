/*
 * Holds one sell price and one buy price as an immutable, serializable value.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

/**
 * The annotation lets kotlinx.serialization encode and decode both price fields.
 */
@Serializable
data class QuickStatus(val sellPrice: Double, val buyPrice: Double)
