/*
 * Serializable min, max and step floats, defaulting to 0.1 through 1.0 by 0.05.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.Serializable

@Serializable
data class CustomizerSizes(
    val min: Float = 0.1f,
    val max: Float = 1.0f,
    val step: Float = 0.05f
)
