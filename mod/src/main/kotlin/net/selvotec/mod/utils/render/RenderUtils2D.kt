/*
 * Draws a multi-line tooltip beside the mouse on a dark backdrop.
 */
package net.selvotec.mod.utils.render

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

object RenderUtils2D {
    /** A tooltip at the mouse, one line per '\n'. */
    fun drawHoveringString(ctx: GuiGraphicsExtractor, text: String, mouseX: Double, mouseY: Double, font: Font) {
        val lines = text.split("\n")
        val x = mouseX.toInt() + 12
        val y = mouseY.toInt() - 12
        val width = lines.maxOf { font.width(it) }
        ctx.fill(x - 3, y - 3, x + width + 3, y + lines.size * font.lineHeight + 3, 0xF0100010.toInt())
        lines.forEachIndexed { i, line -> ctx.text(font, line, x, y + i * font.lineHeight, -1, true) }
    }
}
