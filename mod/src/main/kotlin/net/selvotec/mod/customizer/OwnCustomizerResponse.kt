package net.selvotec.mod.customizer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The own customizer as the backend answers it: the saved settings and what the editor offers. */
@Serializable
data class OwnCustomizerResponse(
    @SerialName("Success") val success: Boolean = false,
    val code: String? = null,
    val error: String? = null,
    val settings: CustomizerSettings? = null,
    val rank: String? = null,
    val rankInfo: CustomizerRank? = null,
    val team: Boolean = false,
    val level: Int? = null,
    val hiddenByServer: Boolean = false,
    val stats: List<CustomizerChoice> = emptyList(),
    val values: Map<String, String> = emptyMap(),
    val preview: PlayerCustomizer? = null,
    val sizes: CustomizerSizes? = null,
)
