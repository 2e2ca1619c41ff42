/*
 * Lays out a list of conditional text lines as rows inside a scalable HUD element, draws them, and
 * hands each visible line its screen position for clicks and hover. Each line whose condition
 * holds adds its width to the current row, and a line with linebreak closes the row and adds its
 * height. contentWidth and contentHeight give the box size, render passes that size to
 * updateRenderPosition before reading renderX and renderY, and overlayClicked repeats the same
 * walk to locate lines. In the editing screen an empty overlay lays out exampleView instead.
 */
package net.selvotec.mod.utils.overlay

import java.awt.Color
import java.util.function.BooleanSupplier
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.game.World

class Overlay(
    name: String,
    x: Float,
    y: Float,
    scale: Float = 1.0f,
    allowedScreens: List<(screen: Screen?) -> Boolean> = listOf(CHAT_SCREEN_FILTER),
    private val exampleView: List<OverlayTextLine> = emptyList()
) : HudElement(name, x, y, scale, allowedScreens) {

    /**
     * setLines replaces this list object, so a reference to it held elsewhere can go stale.
     */
    private var lines = mutableListOf<OverlayTextLine>()

    fun getExampleView(): List<OverlayTextLine> = exampleView

    /**
     * Both overrides return this Overlay so that setup calls can be chained.
     */
    override fun setCondition(condition: BooleanSupplier): Overlay = apply {
        super.setCondition(condition)
    }

    override fun setExtraCondition(condition: BooleanSupplier): Overlay = apply {
        super.setExtraCondition(condition)
    }

    /**
     * While the overlay's own condition is false, line conditions are not refreshed and keep their
     * last state.
     */
    override fun updateConditions(unmetRequirements: Int, editing: Boolean) {
        super.updateConditions(unmetRequirements, editing)

        // Update line conditions only while the overlay itself is active
        if (checkCondition()) {
            lines.forEach { it.updateCondition() }
        }
    }

    fun addLine(line: OverlayTextLine) {
        // The condition is evaluated before the line is stored, so the line is laid out correctly
        // from the next layout on.
        line.updateCondition()
        lines.add(line)
    }

    fun setLines(newLines: List<OverlayTextLine>) {
        // The list is copied, so later changes to the caller's list do not affect this overlay.
        lines = newLines.toMutableList()
        lines.forEach { it.updateCondition() }
    }

    fun removeLine(line: OverlayTextLine) {
        lines.remove(line)
    }

    fun removeLines(linesToRemove: List<OverlayTextLine>) {
        lines.removeAll(linesToRemove)
    }

    fun clearLines() {
        lines.clear()
    }

    // In the editing screen an empty overlay shows its example lines instead
    private fun getLines(): List<OverlayTextLine> {
        return if (inEditingScreen() && lines.isEmpty() && exampleView.isNotEmpty()) exampleView else lines
    }

    override fun overlayClicked(mouseX: Double, mouseY: Double) {
        if (!World.isInSkyblock()) return

        // Check if the current screen should be clickable based on filter
        val shouldClick = allowedScreens.any { filter ->
            filter(SBOKotlin.mc.gui.screen())
        }
        if (!shouldClick) return

        if (!isOverOverlay(mouseX, mouseY)) return

        // Layout runs in unscaled units; with renderX 100 and scale 2 it starts at 50, and
        // positions are multiplied by scale again before reaching the line.
        var currentY = renderY / scale
        var currentX = renderX / scale

        val totalWidth = contentWidth()

        for (line in getLines()) {
            if (line.checkCondition()) {
                // Centering is relative to the current row start, so with totalWidth 120 and a
                // line width of 40 the line is offset by 40.
                val lineX = if (line.centered) (currentX.toInt() + (totalWidth - line.width) / 2).toFloat() else currentX
                line.lineClicked(mouseX, mouseY, lineX * scale, currentY * scale, scale)

                if (line.linebreak) {
                    currentY += line.height.toFloat()
                    currentX = renderX / scale
                } else {
                    currentX += line.width.toFloat()
                }
            }
        }
    }

    /**
     * Only lines with linebreak add height, so a last row without a linebreak adds none.
     */
    override fun contentHeight(): Int {
        var totalHeight = 0
        getLines().forEach { line ->
            if (line.linebreak && line.checkCondition()) {
                totalHeight += line.height
            }
        }
        return totalHeight
    }

    /**
     * Widths 30 and 20 (break), then 40 (break), give rows of 50 and 40, so the result is 50.
     */
    override fun contentWidth(): Int {
        var maxWidth = 0
        var currentWidth = 0
        getLines().forEach { line ->
            if (!line.checkCondition()) return@forEach
            currentWidth += line.width
            if (line.linebreak) {
                if (currentWidth > maxWidth) {
                    maxWidth = currentWidth
                }
                currentWidth = 0
            }
        }
        // Catches a last row that has no closing linebreak.
        if (currentWidth > maxWidth) {
            maxWidth = currentWidth
        }
        return maxWidth
    }

    override fun render(drawContext: GuiGraphicsExtractor, mouseX: Double, mouseY: Double) {
        if (!checkCondition()) return

        val textRenderer: Font = SBOKotlin.mc.font

        // Everything between push and pop is drawn in unscaled coordinates.
        drawContext.pose().pushMatrix()
        drawContext.pose().scale(scale, scale)

        val totalWidth = contentWidth()
        val totalHeight = contentHeight()
        // contentWidth and contentHeight are computed first because they are passed to
        // updateRenderPosition, and renderX and renderY are read only after this call.
        updateRenderPosition(totalWidth, totalHeight)

        var currentY = renderY / scale
        var currentX = renderX / scale

        if (selected) {
            drawDebugBox(drawContext, currentX.toInt(), currentY.toInt(), totalWidth, totalHeight)
            // The label sits one font line height plus one pixel above the box.
            drawPositionLabel(drawContext, textRenderer, currentX.toInt(), (currentY - textRenderer.lineHeight - 1).toInt())
        }

        if (inEditingScreen() && isOverOverlay(mouseX, mouseY, totalWidth, totalHeight)) {
            drawContext.fill(
                currentX.toInt(), currentY.toInt(), (currentX + totalWidth).toInt(), (currentY + totalHeight).toInt(),
                Color(0, 0, 0, 100).rgb
            )
        }

        // Drawn positions are recorded so that mouse interaction runs in a second pass, after all
        // lines are drawn.
        val lineStates = mutableListOf<LineRenderState>()

        for (line in getLines()) {
            if (line.checkCondition()) {
                val lineX = if (line.centered) currentX.toInt() + (totalWidth - line.width) / 2 else currentX.toInt()
                val lineY = currentY.toInt()

                lineStates.add(LineRenderState(line, lineX, lineY))
                line.draw(drawContext, lineX, lineY, textRenderer)

                if (line.linebreak) {
                    currentY += line.height.toFloat()
                    currentX = renderX / scale
                } else {
                    currentX += line.width.toFloat()
                }
            }
        }

        if (lineStates.isNotEmpty()) {
            val shouldRender = allowedScreens.any { filter ->
                filter(SBOKotlin.mc.gui.screen())
            }
            if (shouldRender) {
                for (state in lineStates) {
                    state.line.updateMouseInteraction(mouseX, mouseY, state.x * scale, state.y * scale, textRenderer, scale, drawContext)
                }
            }
        }

        drawContext.pose().popMatrix()
    }

    /**
     * Holds a line's drawn position in unscaled coordinates.
     */
    private class LineRenderState(
        val line: OverlayTextLine,
        val x: Int,
        val y: Int
    )

    private fun drawDebugBox(drawContext: GuiGraphicsExtractor, x: Int, y: Int, width: Int, height: Int) {
        val outlineColor = Color(255, 0, 0, 170).rgb
        /**
         * Draws a translucent red outline at the given position and size.
         */
        drawContext.outline(x, y, width, height, outlineColor)
    }
}
