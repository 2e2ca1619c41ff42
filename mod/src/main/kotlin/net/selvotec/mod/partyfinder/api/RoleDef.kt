/*
 * Serializable role with an id, whose label falls back to that id when omitted.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class RoleDef(
        val id: String,
        val label: String = id
)
