/*
 * Carries the client, screen, graphics context and integer mouse position for drawing on a screen.
 */
package net.selvotec.mod.utils.events.impl.guis

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen

class GuiRenderEvent(val mc: Minecraft, val screen: Screen, val context: GuiGraphicsExtractor, val mouseX: Int, val mouseY: Int)
