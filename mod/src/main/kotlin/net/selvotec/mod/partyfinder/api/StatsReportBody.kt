/*
 * Serializable wrapper that places one BphReport under the single field bph.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class StatsReportBody(val bph: BphReport)
