/*
 * Carries the client and the screen being closed to listeners.
 */
package net.selvotec.mod.utils.events.impl.guis

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

class GuiCloseEvent(val client: Minecraft, val screen: Screen)
