/*
 * Serializable stat record whose only field, scope, may be omitted when decoding.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportedStat(val scope: String = "")
