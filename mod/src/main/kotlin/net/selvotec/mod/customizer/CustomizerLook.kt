/*
 * Holds an optional size and two optional strings, all serializable.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.Serializable

@Serializable
data class CustomizerLook(
    val size: Float? = null,
    val before: String? = null,
    val after: String? = null,
) {
    /**
     * Getter without a backing field, so it is not serialized; a null size gives 1.0.
     */
    val scale: Float
        get() = size ?: 1.0F
}
