/*
 * Wraps the screen being opened so listeners can inspect it.
 */
package net.selvotec.mod.utils.events.impl.guis

import net.minecraft.client.gui.screens.Screen

class GuiOpenEvent(val screen: Screen)
