/*
 * Serializable record of a stat, a type and item choices, which default to an empty list when
 * absent.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class ReqDef(
        val stat: String,
        val type: String,
        val choices: List<ItemChoice> = emptyList()
)
