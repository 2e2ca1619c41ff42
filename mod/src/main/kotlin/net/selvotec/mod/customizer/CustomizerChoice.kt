/*
 * Serializable record of one selectable customizer option, with optional hex and target.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.Serializable

@Serializable
data class CustomizerChoice(
    val id: String,
    val label: String,
    val hex: String? = null,
    val to: String? = null,
)
