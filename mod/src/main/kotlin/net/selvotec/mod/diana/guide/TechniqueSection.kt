package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/** One chapter of the Technique tab. */
@Serializable
data class TechniqueSection(
    val title: String,
    val parts: List<TechniquePart> = emptyList(),
)

/** Pet rarities, lowest first. */
val PET_TIERS: List<String> = listOf("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC")
