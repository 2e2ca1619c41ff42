/*
 * Serializable id and label pair; an omitted label decodes as the id.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class OptionValue(
    val id: String,
    val label: String = id
)
