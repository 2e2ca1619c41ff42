package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * A subcategory (a Kuudra tier, a Diana mode, an event), with its own requirements and, for events,
 * their calendar: open now, open for creation, and when it opens and closes.
 */
@Serializable
data class SubcategoryDef(
    val id: String,
    val label: String = id,
    val reqs: List<ReqDef> = emptyList(),
    val open: Boolean = true,
    val maxSize: Int? = null,
    val event: String? = null,
    val calendarOpen: Boolean = false,
    val createOpen: Boolean? = null,
    val calendarOpensAt: Long? = null,
    val calendarClosesAt: Long? = null,
    val viewer: List<String> = emptyList(),
    val display: List<String> = emptyList(),
    val statIds: List<String> = emptyList(),
)
