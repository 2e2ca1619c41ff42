/*
 * Holds the backend's customizer list answer for kotlinx.serialization. Every field has a default,
 * so a missing key decodes to false, null or empty.
 */
package net.selvotec.mod.customizer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomizerListResponse(
    @SerialName("Success") val success: Boolean = false,
    val version: String? = null,
    val unchanged: Boolean = false,
    val customizers: List<PlayerCustomizer> = emptyList(),
    val team: List<TeamMember> = emptyList(),
    val ranks: Map<String, CustomizerRank> = emptyMap(),
)
