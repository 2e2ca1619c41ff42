/*
 * Serializable holder for a list of role strings; an absent list deserializes as empty.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable data class WantedRoles(val wanted: List<String> = emptyList())
