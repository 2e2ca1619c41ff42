package net.selvotec.mod.utils.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The cloud status of the player's SBO key: its slots, or why there are none. */
@Serializable
data class CloudStatusResponse(
    @SerialName("Success") val success: Boolean = false,
    @SerialName("Code") val code: String? = null,
    @SerialName("Error") val error: String? = null,
    val slots: List<CloudSlotMeta> = emptyList(),
)
