/*
 * Holds one profile's burrow count, playtime in milliseconds, reset count and edited flag.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * The default lets decoded input omit name, which then becomes null.
 */
@Serializable
data class BphProfileReport(
    val id: String,
    val name: String? = null,
    val burrows: Long,
    val playtimeMs: Long,
    val resetCount: Int,
    val edited: Boolean
)
