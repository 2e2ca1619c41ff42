/*
 * Kotlinx-serializable record of one autopet rule, in which except and heldItem may be null.
 */
package net.selvotec.mod.diana.guide.menus

import kotlinx.serialization.Serializable

@Serializable
data class AutopetRule(
    val equip: String,
    val condition: String,
    val except: String?,
    val pet: String,
    val heldItem: String?,
    val enabled: Boolean
)
