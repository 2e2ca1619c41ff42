/*
 * Lets the player move and scale HUD overlays with the mouse. A click picks the topmost visible
 * overlay, selects it and starts a drag. Moves then set its x and y and clamp them onto the
 * screen, which also writes them into the stored overlay data. Scrolling changes the scale the
 * same way, and R resets the selected overlays. Closing the screen clears the selection and saves
 * to disk.
 */
package net.selvotec.mod.utils.overlay

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.input.MouseButtonInfo
import net.minecraft.network.chat.Component
import net.selvotec.mod.SBOKotlin

/**
 * `/sboguis`: every overlay is shown (with its example lines when empty); drag one to move it,
 * scroll over it to scale it, R resets the selected one. Positions are saved when the screen closes.
 */
class OverlayEditScreen : Screen(Component.literal("SBO Overlays")) {
    /**
     * The overlay under the last press; it is set only by mouseClicked and cleared on release.
     */
    private var dragging: HudElement? = null
    /**
     * The distance from the overlay's corner to the press point. It lets the overlay follow the
     * cursor without jumping to it.
     */
    private var dragOffsetX = 0.0
    private var dragOffsetY = 0.0

    /**
     * The manager draws overlays in list order, so the last match is the one drawn on top.
     */
    private fun overlayAt(mouseX: Double, mouseY: Double): HudElement? =
        OverlayManager.overlays.lastOrNull { it.checkCondition() && it.isOverOverlay(mouseX, mouseY) }

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        OverlayManager.render(graphics)
        graphics.text(SBOKotlin.mc.font, "Drag to move, scroll to scale, R resets the selected overlay", 4, height - 12, -1, true)
    }

    /**
     * Every click clears the selection, even one on empty space, which then returns false.
     */
    override fun mouseClicked(click: MouseButtonEvent, doubleClick: Boolean): Boolean {
        OverlayManager.overlays.forEach { it.selected = false }
        val overlay = overlayAt(click.x, click.y) ?: return false
        overlay.selected = true
        dragging = overlay
        dragOffsetX = click.x - overlay.baseX
        dragOffsetY = click.y - overlay.baseY
        return true
    }

    override fun mouseDragged(click: MouseButtonEvent, dragX: Double, dragY: Double): Boolean {
        val overlay = dragging ?: return false
        // If the press was at 105 with baseX 100, the offset is 5, and a drag to 205 sets x to
        // 200.
        overlay.x = (click.x - dragOffsetX).toFloat()
        overlay.y = (click.y - dragOffsetY).toFloat()
        overlay.clampPosition()
        return true
    }

    override fun mouseReleased(click: MouseButtonEvent): Boolean {
        dragging = null
        return false
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        val overlay = overlayAt(mouseX, mouseY) ?: return false
        // Each scroll step changes the scale by 0.1, kept within 0.5 to 5, so 1.0 scrolled up once
        // becomes 1.1.
        overlay.scale = (overlay.scale + scrollY.toFloat() * 0.1f).coerceIn(0.5f, 5f)
        overlay.clampPosition()
        return true
    }

    override fun keyPressed(event: KeyEvent): Boolean {
        // KEY_R is the only key handled; the rest fall through with false.
        if (event.key() != KEY_R) return false
        OverlayManager.overlays.filter { it.selected }.forEach { it.resetPosition() }
        return true
    }

    override fun removed() {
        OverlayManager.overlays.forEach { it.selected = false }
        OverlayManager.savePositions()
    }

    /** Presses the mouse on the overlay named [name], drags it so its corner lands at [x], [y], and lets go. */
    fun drag(name: String, x: Double, y: Double): Boolean {
        // The name or label is matched ignoring case, and only overlays whose condition currently
        // holds can be found.
        val overlay = OverlayManager.overlays.firstOrNull {
            it.checkCondition() && (it.name.equals(name, true) || it.label.equals(name, true))
        } ?: return false
        val button = MouseButtonInfo(0, 0)
        val fromX = overlay.baseX.toDouble()
        val fromY = overlay.baseY.toDouble()
        // The press lands on the corner, so the offset is zero and the corner moves straight to x,
        // y, then gets clamped.
        if (!mouseClicked(MouseButtonEvent(fromX, fromY, button), false)) return false
        mouseDragged(MouseButtonEvent(x, y, button), x - fromX, y - fromY)
        mouseReleased(MouseButtonEvent(x, y, button))
        return true
    }

    private companion object {
        const val KEY_R = 82
    }
}
