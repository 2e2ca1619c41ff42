/*
 * Serializable bestiary snapshot: mobs keyed by name, plus an optional read time.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

@Serializable
data class BestiaryState(
    val mobs: Map<String, BestiaryMob> = emptyMap(),
    val readAt: Long? = null,
)
