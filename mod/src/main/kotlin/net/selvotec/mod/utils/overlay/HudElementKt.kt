package net.selvotec.mod.utils.overlay

// Conditions that can be associated with a hud element.
const val HUD_IN_HUB: Int = 1 shl 0
/**
 * Each flag must be a distinct power of two so they combine with or.
 */
const val HUD_HAS_SPADE: Int = 1 shl 1

/**
 * Idempotent, and returns the receiver for chaining.
 */
fun <T : HudElement> T.onlyInHub(): T = apply { requiredConditions = requiredConditions or HUD_IN_HUB }
fun <T : HudElement> T.mustHaveSpade(): T = apply { requiredConditions = requiredConditions or HUD_HAS_SPADE }
