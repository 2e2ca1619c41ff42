/*
 * Carries the client, the screen and an integer key code for it.
 */
package net.selvotec.mod.utils.events.impl.guis

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

class GuiKeyEvent(val mc: Minecraft, val screen: Screen, val key: Int)
