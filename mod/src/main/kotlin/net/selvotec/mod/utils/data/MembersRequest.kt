/*
 * Serializable list of member strings; readcache defaults to true if omitted when decoding.
 */
package net.selvotec.mod.utils.data

import kotlinx.serialization.Serializable

@Serializable
data class MembersRequest(
    val members: List<String>,
    val readcache: Boolean = true,
)
