package net.selvotec.mod.utils.overlay

import java.awt.Color
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.overlay.OverlayValues
import net.selvotec.mod.utils.game.World

/**
 * Represents an on-screen HUD overlay composed of one or more [OverlayTextLine] entries.
 *
 * Each overlay has a display [name] (used as the key for persistence), a screen position
 * ([x], [y]), a [scale] multiplier, and optional visibility conditions.
 *
 * ### Visibility conditions
 * - [condition] — primary check evaluated by [updateConditions]; defaults to always `true`.
 * - [extraCondition] — secondary check that also respects the overlay editing screen.
 *
 * The overlay only renders when both conditions pass. Clicks are only handled while
 * [World.isInSkyblock] returns `true`.
 *
 * ### Lifecycle
 * 1. Construct the overlay with its initial position, scale, and optional [allowedScreens].
 * 2. Call [init] to load or store its position in [DataManager] and register it
 *    with [OverlayManager].
 * 3. Add lines via [addLine] or [setLines] and configure visibility with
 *    [setCondition] / [setExtraCondition].
 *
 * @property name Unique identifier used as the key in saved overlay data.
 * @property x Horizontal screen position in pixels.
 * @property y Vertical screen position in pixels.
 * @property scale Rendering scale factor (1.0 = default size).
 * @property allowedScreens Screen predicates that control when the overlay handles clicks
 *   and mouse interaction. Defaults to [CHAT_SCREEN_FILTER].
 * @property exampleView Placeholder lines shown in the [OverlayEditScreen] when [lines] is empty.
 *
 * @see OverlayManager
 * @see OverlayTextLine
 */
class Overlay(
    var name: String,
    var x: Float,
    var y: Float,
    var scale: Float = 1f,
    val allowedScreens: List<(Screen) -> Boolean> = listOf(CHAT_SCREEN_FILTER),
    val exampleView: List<OverlayTextLine> = listOf(),
) {
    private var lines = mutableListOf<OverlayTextLine>()
    private var condition: () -> Boolean = { true }
    private var cachedCondition = true
    private var extraCondition: () -> Boolean = { true }
    private var cachedExtraCondition = true
    var selected = false

    private fun getVisibleLines(): List<OverlayTextLine> {
        return if (inEditingScreen() && lines.isEmpty() && exampleView.isNotEmpty()) exampleView
        else lines
    }

    /**
     * Initializes the overlay: loads saved position data from [DataManager] and
     * registers this overlay with [OverlayManager].
     */
    fun init() {
        loadPosition()
        OverlayManager.overlays.add(this)
    }

    /**
     * Loads the overlay's x, y, and scale from persisted [DataManager] data.
     * If no saved data exists for this overlay's [name], current values are saved as defaults.
     */
    fun loadPosition() {
        DataManager.overlayData.overlays[name]?.let { position ->
            x = position.x
            y = position.y
            scale = position.scale
        } ?: run {
            DataManager.overlayData.overlays[name] = OverlayValues(
                x = x,
                y = y,
                scale = scale
            )
        }
    }

    /**
     * Sets the primary visibility condition for this overlay.
     *
     * @param condition Lambda returning `true` when the overlay should be visible.
     * @return This overlay instance for chaining.
     */
    fun setCondition(condition: () -> Boolean): Overlay {
        this.condition = condition
        return this
    }

    /**
     * Sets a secondary visibility condition that is ANDed with the primary [condition].
     * While the [OverlayEditScreen] is open it counts as satisfied, so overlays
     * can still be positioned while the extra condition is false.
     *
     * @param condition Lambda returning `true` when the overlay should be visible.
     * @return This overlay instance for chaining.
     */
    fun setExtraCondition(condition: () -> Boolean): Overlay {
        this.extraCondition = condition
        return this
    }

    /**
     * Evaluates and caches all visibility conditions (overlay-level and per-line).
     */
    fun updateConditions() {
        cachedCondition = condition()
        cachedExtraCondition = extraCondition() || inEditingScreen()
        lines.forEach { it.updateCondition() }
    }

    /**
     * Appends a line to the overlay's rendering list.
     *
     * @param line The line to add.
     */
    fun addLine(line: OverlayTextLine) {
        lines.add(line)
    }

    /**
     * Replaces all existing lines with the given list.
     *
     * @param newLines Replacement lines.
     */
    fun setLines(newLines: List<OverlayTextLine>) {
        lines = newLines.toMutableList()
    }

    /**
     * Removes a single line from the overlay.
     *
     * @param line The line to remove.
     */
    fun removeLine(line: OverlayTextLine) {
        lines.remove(line)
    }

    /**
     * Removes multiple lines from the overlay.
     *
     * @param linesToRemove Lines to remove.
     */
    fun removeLines(linesToRemove: List<OverlayTextLine>) {
        lines.removeAll(linesToRemove)
    }

    /**
     * Removes all lines from the overlay.
     */
    fun clearLines() {
        lines = mutableListOf()
    }

    /**
     * Mouse click callback. Forwards the click together with each visible line's
     * screen position to that line for hit testing.
     *
     * @param mouseX Screen-space X coordinate of the click.
     * @param mouseY Screen-space Y coordinate of the click.
     */
    fun overlayClicked(mouseX: Double, mouseY: Double) {
        if (!World.isInSkyblock()) return
        val screen = SBOKotlin.mc.gui.screen()
        if (!allowedScreens.any { it(screen) }) return
        val textRenderer = SBOKotlin.mc.font
        if (!isOverOverlay(mouseX, mouseY)) return

        // "Inverse" the scale
        var renderY = y / scale
        var renderX = x / scale

        for (line in getVisibleLines()) {
            if (line.checkCondition()) {
                line.lineClicked(mouseX, mouseY, renderX * scale, renderY * scale, textRenderer, scale)

                if (line.linebreak) {
                    renderY += textRenderer.lineHeight + 1
                    renderX = x / scale
                } else {
                    renderX += line.width
                }
            }
        }
    }

    private fun getTotalHeight(): Int {
        val textRenderer = SBOKotlin.mc.font
        var total = 0

        for (line in getVisibleLines()) {
            if (line.linebreak && line.checkCondition()) {
                total += textRenderer.lineHeight + 1
            }
        }

        return total
    }

    private fun getTotalWidth(): Int {
        val textRenderer = SBOKotlin.mc.font
        var maxWidth = 0
        var current = 0

        for (line in getVisibleLines()) {
            if (!line.checkCondition()) continue
            current += textRenderer.width(line.text)

            if (line.linebreak) {
                if (current > maxWidth) {
                    maxWidth = current
                }
                current = 0
            }
        }

        if (current > maxWidth) {
            maxWidth = current
        }

        return maxWidth
    }

    private fun inEditingScreen(): Boolean {
        return SBOKotlin.mc.gui.screen() is OverlayEditScreen
    }

    /**
     * Returns `true` when both the primary and extra conditions are satisfied.
     */
    fun checkCondition(): Boolean {
        return cachedCondition && cachedExtraCondition
    }

    /**
     * Hit-test against the overlay's bounding box.
     *
     * @param mouseX Screen-space mouse X.
     * @param mouseY Screen-space mouse Y.
     * @param width Bounding width (defaults to computed total width).
     * @param height Bounding height (defaults to computed total height).
     * @return `true` if the mouse is within the overlay bounds and the overlay is visible.
     */
    fun isOverOverlay(mouseX: Double, mouseY: Double, width: Int = getTotalWidth(), height: Int = getTotalHeight()): Boolean {
        if (!checkCondition()) return false
        val w = width * scale
        val h = height * scale
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h
    }

    /**
     * Renders the overlay and all its visible lines.
     *
     * When selected, draws a debug box with position info; in the edit screen, draws a hover
     * highlight. After rendering all lines, forwards mouse interaction state to each line
     * while an allowed screen is open.
     *
     * @param drawContext The draw context for 2D GUI rendering.
     * @param mouseX Screen-space mouse X (used for hover detection).
     * @param mouseY Screen-space mouse Y.
     */
    fun render(drawContext: GuiGraphicsExtractor, mouseX: Double, mouseY: Double) {
        if (!checkCondition()) return
        val textRenderer = SBOKotlin.mc.font

        drawContext.pose().pushMatrix()
        drawContext.pose().scale(scale, scale)

        var renderY = y / scale
        var renderX = x / scale
        var width = -1
        var height = -1

        if (selected) {
            width = getTotalWidth()
            height = getTotalHeight()
            drawDebugBox(drawContext, renderX.toInt(), renderY.toInt(), width, height)
            drawContext.text(textRenderer, "X: ${x.toInt()} Y: ${y.toInt()} Scale: ${"%.1f".format(scale)}", renderX.toInt(), (renderY - textRenderer.lineHeight - 1).toInt(), Color(255, 255, 255, 200).rgb, true)
        }

        if (inEditingScreen()) {
            if (width == -1) width = getTotalWidth()
            if (height == -1) height = getTotalHeight()
            if (isOverOverlay(mouseX, mouseY, width, height)) {
                drawContext.fill(renderX.toInt(), renderY.toInt(), (renderX + width).toInt(), (renderY + height).toInt(), Color(0, 0, 0, 100).rgb)
            }
        }

        val renderedLines = mutableListOf<LineRenderState>()

        for (line in getVisibleLines()) {
            if (line.checkCondition()) {
                val lineX = if (line.centered) {
                    if (width == -1) width = getTotalWidth()
                    renderX.toInt() + (width - line.width) / 2
                } else renderX.toInt()
                renderedLines += LineRenderState(line, lineX, renderY.toInt())
                line.draw(drawContext, lineX, renderY.toInt(), textRenderer)

                if (line.linebreak) {
                    renderY += textRenderer.lineHeight + 1
                    renderX = x / scale
                } else {
                    renderX += line.width
                }
            }
        }
        if (renderedLines.isNotEmpty()) {
            val screen = SBOKotlin.mc.gui.screen()
            if (allowedScreens.any { it(screen) }) {
                for (renderState in renderedLines) {
                    renderState.line.updateMouseInteraction(mouseX, mouseY, renderState.x * scale, renderState.y * scale, textRenderer, scale, drawContext)
                }
            }
        }

        drawContext.pose().popMatrix()
    }

    private fun drawDebugBox(drawContext: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int) {
        drawContext.outline(x, y, w, h, Color(255, 0, 0, 170).rgb)
    }

    private class LineRenderState(
        val line: OverlayTextLine,
        val x: Int,
        val y: Int,
    )
}
