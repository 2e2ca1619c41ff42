/*
 * Serializable record mapping string keys to bestiary mob entries, with optional readAt.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class BestiaryState(
    val mobs: Map<String, BestiaryMob> = emptyMap(),
    val readAt: Long? = null
)
