/*
 * Serializable requirement with a stat and type string, plus item choices that default to an empty
 * list.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class ReqDef(val stat: String, val type: String, val choices: List<ItemChoice> = emptyList())
