/*
 * Serializable rule list with an optional readAt; the defaults let missing keys decode as an empty
 * list and null.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

@Serializable
data class AutopetState(
    val rules: List<AutopetRule> = emptyList(),
    val readAt: Long? = null
)
