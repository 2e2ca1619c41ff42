package net.selvotec.mod.diana.guide

import kotlinx.serialization.Serializable

/**
 * One attribute entry of the guide: what it is, what it does and how its
 * magic find scales per level.
 */
@Serializable
data class GuideAttribute(
  val key: String,
  val name: String,
  val attribute: String,
  val effect: String,
  val priority: String,
  val rarity: String,
  val bazaar: String? = null,
  val magicFindAgainst: String? = null,
  val magicFindPerLevel: Double = 0.0,
)
