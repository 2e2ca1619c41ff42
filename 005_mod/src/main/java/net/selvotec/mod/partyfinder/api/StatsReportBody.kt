/*
 * Serializable body that wraps one BphReport under the "bph" key.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class StatsReportBody(
    val bph: BphReport
)
