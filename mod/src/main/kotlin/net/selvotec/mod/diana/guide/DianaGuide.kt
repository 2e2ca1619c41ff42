/*
 * Groups every section of one guide into a single serializable record.
 */
package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * Only attributes and bestiary have defaults, so decoding fails when any other key is missing.
 */
@Serializable
data class DianaGuide(
    val credit: GuideCredit,
    val path: GuidePath,
    val slots: List<GuideSlot>,
    val magicFind: GuideMagicFind,
    val attributes: List<GuideAttributeGroup> = emptyList(),
    val bestiary: List<GuideBestiaryMob> = emptyList(),
    val tracking: GuideTracking,
    val petRules: List<PetRuleGroup>,
    val technique: List<TechniqueSection>
)
