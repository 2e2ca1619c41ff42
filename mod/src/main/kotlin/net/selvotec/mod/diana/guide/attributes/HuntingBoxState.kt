package net.selvotec.mod.diana.guide.attributes

import kotlinx.serialization.Serializable

/**
 * Zustand der Hunting Box.
 *
 * [readAt] markiert den Zeitpunkt der Messung.
 */
@Serializable
data class HuntingBoxState(
    val box: Map<String, Int> = emptyMap(),
    val pages: Map<String, Int> = emptyMap(),
    val readAt: Long = 0,
    val sent: Map<String, Int> = emptyMap(),
)
