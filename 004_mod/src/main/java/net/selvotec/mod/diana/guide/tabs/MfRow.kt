/*
 * Describes one source row with its value, status, optional price and flags.
 */
package net.selvotec.mod.diana.guide.tabs

/**
 * perMf is price per unit of value (1000 / 50.0 = 20.0), and it is null when there is no price or
 * value is not above zero.
 */
internal data class MfRow(
    val name: String,
    val group: String,
    val from: String,
    val value: Double,
    val state: MfState,
    val price: Long?,
    val grind: Boolean,
    val scope: String? = null,
    val extra: Boolean = false,
    val buy: String? = null,
    val priceNote: String? = null,
    val obtain: String? = null,
    val guideValue: Double = 0.0,
) { val perMf get() = price?.takeIf { value > 0.0 }?.let { it / value } }
