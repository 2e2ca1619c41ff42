/*
 * Serializable rank record with a label, optional tag and `to`, and a hex color that defaults to
 * white.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.Serializable

@Serializable
data class CustomizerRank(
    val label: String,
    val tag: String? = null,
    val color: String = "#FFFFFF",
    val to: String? = null,
)
