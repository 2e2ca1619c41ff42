package net.selvotec.mod.utils.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A downloaded cloud slot: the saved envelope as text, with the slot's version. */
@Serializable
data class CloudSlotResponse(
    @SerialName("Success") val success: Boolean = false,
    val data: String = "",
    val version: Int = 0,
    val updatedAt: Long? = null,
    @SerialName("Error") val error: String? = null,
)
