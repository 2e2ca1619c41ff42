/*
 * Wraps the graphics context that listeners draw into during a render.
 */
package net.selvotec.mod.utils.events.impl.render

import net.minecraft.client.gui.GuiGraphicsExtractor

class RenderEvent(val context: GuiGraphicsExtractor)
