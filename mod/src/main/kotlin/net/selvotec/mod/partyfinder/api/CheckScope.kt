/*
 * Serializable scope naming a sub-type, with an optional string-to-string options map that is null
 * when omitted.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckScope(val subType: String, val options: Map<String, String>? = null)
