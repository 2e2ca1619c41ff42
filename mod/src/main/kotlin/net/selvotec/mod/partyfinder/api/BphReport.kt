/*
 * Holds one serializable report of counts, playtime, two flags, mod names and nested profile
 * reports.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * Input missing mods or profiles still decodes, giving empty lists.
 */
@Serializable
data class BphReport(
    val burrows: Long,
    val playtimeMs: Long,
    val mayorYear: Int,
    val resetCount: Int,
    val modified: Boolean,
    val edited: Boolean,
    val mods: List<String> = emptyList(),
    val profiles: List<BphProfileReport> = emptyList()
)
