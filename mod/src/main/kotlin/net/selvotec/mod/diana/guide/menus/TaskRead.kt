/*
 * Holds a task's completion flag plus an optional level and max.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoded input leave out level and max.
 */
@Serializable
data class TaskRead(
    val done: Boolean,
    val level: Int? = null,
    val max: Int? = null
)
