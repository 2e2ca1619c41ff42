/*
 * Serializable pair of a uuid string and a PfError; both have defaults, so either may be absent
 * when decoding.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class StatsFailure(
    val uuid: String = "",
    val error: PfError = PfError()
)
