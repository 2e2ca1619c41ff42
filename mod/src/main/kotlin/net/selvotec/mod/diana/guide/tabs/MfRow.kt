package net.selvotec.mod.diana.guide.tabs

/**
 * Only the first seven fields are required; perMf divides price by value, so 500 over 2.0 gives
 * 250.0.
 */
data class MfRow(
    val name: String,
    val group: String,
    val from: String,
    val value: Double,
    val state: MfState,
    val price: Long?,
    val grind: Boolean = false,
    val scope: String? = null,
    val extra: Boolean = false,
    val buy: String? = null,
    val priceNote: String? = null,
    val obtain: String? = null,
    val guideValue: Double = 0.0,
    val full: Double? = null,
) {
    // Price per unit of value; null without a price or without a positive value.
    val perMf: Double?
        get() = price?.let { if (value > 0) it / value else null }
}
