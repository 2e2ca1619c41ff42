/*
 * Carries the screen, mouse coordinates and button index of a click.
 */
package net.selvotec.mod.utils.events.impl.guis

import net.minecraft.client.gui.screens.Screen

class GuiMouseClickAfter(val screen: Screen, val mouseX: Double, val mouseY: Double, val button: Int)
