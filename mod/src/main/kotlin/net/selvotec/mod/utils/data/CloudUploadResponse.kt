/*
 * Holds the decoded reply to a cloud upload; capitalized JSON keys map to the fields, and every
 * field has a default, so a reply missing any key still decodes.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudUploadResponse(
    @SerialName("Success") val success: Boolean = false,
    @SerialName("Error") val error: String? = null,
    @SerialName("Code") val code: String? = null,
    @SerialName("Conflict") val conflict: Boolean = false,
    val version: Int = 0,
)
