/*
 * Plain holder pairing a guide slot with its checked state and optional details of the found item.
 */
package net.selvotec.mod.diana.guide

import net.minecraft.world.item.ItemStack

class ScannedSlot(
    val slot: GuideSlot,
    val state: SlotState,
    val stack: ItemStack?,
    val enchants: Map<String, Int>?,
    val heldItem: String? = null,
    val magicFind: String? = null,
    val note: String? = null,
    val upgrades: ItemUpgrades? = null,
)
