/*
 * Carries levels, skill and slayer maps and money figures as one immutable serializable value.
 */
package net.selvotec.mod.partyfinder.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional when decoding.
 */
@Serializable
data class GeneralStats(
    val sbLevel: Int = 0,
    val magicalPower: Int? = null,
    val skillAverage: Double? = null,
    val skills: Map<String, LevelAndXp>? = null,
    val catacombsLevel: Int = 0,
    val slayers: Map<String, LevelAndXp> = emptyMap(),
    val purse: Double? = null,
    val bank: Double? = null,
    val personalBank: Double? = null,
    val bestiaryMilestone: Int = 0,
    val hotmLevel: Int = 0
)
