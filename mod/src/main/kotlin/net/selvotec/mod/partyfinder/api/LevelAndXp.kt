/*
 * Serializable level and experience pair, each zero when absent from input.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class LevelAndXp(val level: Int = 0, val xp: Double = 0.0)
