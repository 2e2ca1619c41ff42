/*
 * Draws HUD content described by a `NodeBuilder` block through a `GuiLibHud` that is created on
 * the first render. The overlay is sized from the hud's measured width and height. `setContent`
 * stores the block and marks it dirty, and `render` lays it out again only when it is dirty before
 * positioning and drawing it. Outside the editing screen, hovering shows an optional tooltip;
 * inside it, hovering shades the overlay and selection draws an outline and position label. Clicks
 * can report the id under the cursor and can run one action, either anywhere on the overlay or
 * only inside a selector's bounds.
 */
package net.selvotec.mod.utils.overlay

import java.awt.Color
import java.util.function.BooleanSupplier

import kotlin.math.ceil

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.fabric.GuiLibHud
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.render.RenderUtils2D

class GuiLibOverlay(
    name: String,
    x: Float,
    y: Float,
    scale: Float = 1.0f,
    allowedScreens: List<(Screen?) -> Boolean> = listOf(CHAT_SCREEN_FILTER),
    private val stylesheets: List<String> = emptyList(),
) : HudElement(name, x, y, scale, allowedScreens) {
    /**
     * This stays null until a render with content. Until then the width and height are 0 and
     * `idAt` returns null.
     */
    private var hud: GuiLibHud? = null
    private var content: (NodeBuilder.() -> Unit)? = null
    /**
     * This flag makes the content block run once per `setContent` call rather than once per frame.
     */
    private var contentChanged = false

    private var clickAction: (() -> Unit)? = null
    private var clickTarget: String? = null
    private var elementClick: ((String) -> Unit)? = null
    private var tooltip: ((String) -> String?)? = null

    /**
     * A later call replaces the earlier selector and action. A null selector makes the action fire
     * anywhere on the overlay.
     */
    fun onClick(selector: String? = null, action: () -> Unit) {
        clickTarget = selector
        clickAction = action
    }

    fun onElementClick(action: (String) -> Unit) {
        elementClick = action
    }

    fun tooltip(text: (String) -> String?) {
        tooltip = text
    }

    /**
     * This narrows the return type so chained calls keep this class's methods.
     */
    override fun setCondition(condition: BooleanSupplier): GuiLibOverlay {
        super.setCondition(condition)
        return this
    }

    override fun setExtraCondition(condition: BooleanSupplier): GuiLibOverlay {
        super.setExtraCondition(condition)
        return this
    }

    fun setContent(content: NodeBuilder.() -> Unit) {
        this.content = content
        contentChanged = true
    }

    /**
     * Rounds up, so a width of 40.2 becomes 41 and the overlay covers all of the content.
     */
    override fun contentWidth(): Int = ceil(hud?.width ?: 0.0f).toInt()

    override fun contentHeight(): Int = ceil(hud?.height ?: 0.0f).toInt()

    override fun overlayClicked(mouseX: Double, mouseY: Double) {
        if (!World.isInSkyblock()) return
        // The click is ignored unless the current screen passes at least one filter. An empty
        // filter list blocks every click.
        if (allowedScreens.none { it(SBOKotlin.mc.gui.screen()) }) return
        if (!isOverOverlay(mouseX, mouseY)) return
        // This runs separately from the click action, so one click can trigger both.
        elementClick?.let { action -> idAt(mouseX, mouseY)?.let(action) }
        val action = clickAction ?: return
        val target = clickTarget
        if (target == null) {
            action()
            return
        }
        // Selector bounds are in unscaled hud units. With renderX 10, bounds.x 5, width 20 and
        // scale 2, the action fires for mouseX from 20 to 60, both edges included. An unknown
        // selector fires nothing.
        val bounds = hud?.bounds(target) ?: return
        val startX = renderX + bounds.x * scale
        val startY = renderY + bounds.y * scale
        val endX = startX + bounds.width * scale
        val endY = startY + bounds.height * scale
        if (mouseX >= startX && mouseX <= endX && mouseY >= startY && mouseY <= endY) {
            action()
        }
    }

    override fun render(drawContext: GuiGraphicsExtractor, mouseX: Double, mouseY: Double) {
        if (!checkCondition()) return
        val content = content ?: return
        val hud = hud ?: GuiLibHud(stylesheets).also { hud = it }
        // Content set before the hud existed is still dirty here, so the first render builds it.
        if (contentChanged) {
            hud.render(content)
            contentChanged = false
        }

        // The position is updated after layout, so it uses the new size.
        updateRenderPosition(contentWidth(), contentHeight())
        hud.draw(drawContext, renderX, renderY, scale)

        if (!inEditingScreen()) {
            drawTooltip(drawContext, mouseX, mouseY)
            return
        }

        // Truncates, so a width of 41 at scale 1.5 gives 61.5 and draws as 61.
        val drawWidth = (contentWidth() * scale).toInt()
        val drawHeight = (contentHeight() * scale).toInt()
        val drawX = renderX.toInt()
        val drawY = renderY.toInt()
        if (isOverOverlay(mouseX, mouseY)) {
            drawContext.fill(
                drawX,
                drawY,
                drawX + drawWidth,
                drawY + drawHeight,
                Color(0, 0, 0, 100).rgb,
            )
        }
        if (selected) {
            drawContext.outline(drawX, drawY, drawWidth, drawHeight, Color(255, 0, 0, 170).rgb)
            drawPositionLabel(drawContext, SBOKotlin.mc.font, drawX, drawY - SBOKotlin.mc.font.lineHeight - 1)
        }
    }

    private fun drawTooltip(drawContext: GuiGraphicsExtractor, mouseX: Double, mouseY: Double) {
        val tooltip = tooltip ?: return
        // Tooltips use the same screen filters and hover check as clicks.
        if (allowedScreens.none { it(SBOKotlin.mc.gui.screen()) } || !isOverOverlay(mouseX, mouseY)) return
        val text = idAt(mouseX, mouseY)?.let(tooltip) ?: return
        RenderUtils2D.drawHoveringString(drawContext, text, mouseX, mouseY, SBOKotlin.mc.font)
    }

    // Walks up from the hit element to the nearest ancestor that has an id
    private fun idAt(mouseX: Double, mouseY: Double): String? {
        val hud = hud ?: return null
        // Reverses the draw offset and scale. With mouseX 30, renderX 10 and scale 2, the test
        // runs at x = 10.
        var node = hud.root.painter.hitTest(
            ((mouseX - renderX) / scale).toFloat(),
            ((mouseY - renderY) / scale).toFloat(),
        )
        while (node != null) {
            node.id?.let { return it }
            node = node.parent
        }
        return null
    }
}
