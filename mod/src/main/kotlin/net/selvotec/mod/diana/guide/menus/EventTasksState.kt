/*
 * Serializable map of string keys to TaskRead with an optional readAt; missing fields default to
 * empty map and null.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

@Serializable
data class EventTasksState(
    val tasks: Map<String, TaskRead> = emptyMap(),
    val readAt: Long? = null,
)
