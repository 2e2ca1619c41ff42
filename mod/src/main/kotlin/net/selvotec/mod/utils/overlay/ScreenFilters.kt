package net.selvotec.mod.utils.overlay

import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.selvotec.mod.SBOKotlin

/** The chat screen: overlays take hovers and clicks while the player types. */
val CHAT_SCREEN_FILTER: (Screen?) -> Boolean = { it is ChatScreen }

/** The player's own inventory with its 2×2 crafting grid. */
val CRAFTING_PLAYER_INVENTORY_FILTER: (Screen?) -> Boolean = { it is InventoryScreen }

fun isCraftingScreenOpen(): Boolean = CRAFTING_PLAYER_INVENTORY_FILTER(SBOKotlin.mc.gui.screen())
