package net.selvotec.mod.utils.overlay

import java.awt.Color
import java.util.Locale
import kotlin.math.ceil
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.selvotec.guilib.core.dom.Element
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.fabric.GuiLibHud
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.render.RenderUtils2D

/**
 * An overlay whose body is a GuiLib element tree. Reuses [HudElement] for position and scale;
 * the GuiLib widget draws inside the scaled coordinate space. The content builder is
 * re-rendered only after [setContent] is called.
 *
 * Optionally takes stylesheets that are handed to the GuiLib hud.
 */
class GuiLibOverlay(
    name: String,
    x: Float,
    y: Float,
    scale: Float = 1.0f,
    allowedScreens: List<(Screen?) -> Boolean> = listOf(CHAT_SCREEN_FILTER),
    private val stylesheets: List<String> = emptyList(),
) : HudElement(name, x, y, scale, allowedScreens) {
    private var hud: GuiLibHud? = null
    private var content: (NodeBuilder.() -> Unit)? = null
    private var contentChanged = false
    private var clickAction: (() -> Unit)? = null
    private var clickTarget: String? = null
    private var elementClick: ((String) -> Unit)? = null
    private var tooltip: ((String) -> String?)? = null

    /** Fire [action] when clicked; with a [selector], hit-tested against that node's bounds. */
    fun onClick(
        selector: String? = null,
        action: () -> Unit,
    ) {
        clickTarget = selector
        clickAction = action
    }

    /** Handle pressing a child by its `id`; called with the pressed node's id. */
    fun onElementClick(action: (String) -> Unit) {
        elementClick = action
    }

    /** Show the returned text as a tooltip when hovering a child by its `id`. */
    fun tooltip(text: (String) -> String?) {
        tooltip = text
    }

    fun setCondition(condition: () -> Boolean): GuiLibOverlay {
        this.condition = condition
        return this
    }

    fun setExtraCondition(condition: () -> Boolean): GuiLibOverlay {
        this.extraCondition = condition
        return this
    }

    /** Supply the element tree. It is re-rendered on the next draw. */
    fun setContent(content: NodeBuilder.() -> Unit) {
        this.content = content
        contentChanged = true
    }

    /**
     * Before the hud exists this is 0. Rounding up keeps a fractional width from being cut off.
     */
    override fun contentWidth(): Int = ceil(hud?.width ?: 0f).toInt()

    override fun contentHeight(): Int = ceil(hud?.height ?: 0f).toInt()

    override fun overlayClicked(
        mouseX: Double,
        mouseY: Double,
    ) {
        if (!World.isInSkyblock()) return
        if (!allowedScreens.any { it(mc.screen) }) return
        if (!isOverOverlay(mouseX, mouseY)) return

        // The id callback runs before the click action and does not depend on it, so a single
        // press can fire both.
        elementClick?.let { cb -> idAt(mouseX, mouseY)?.let(cb) }

        val action = clickAction ?: return
        val selector = clickTarget
        if (selector == null) {
            action()
            return
        }

        // Node bounds are in unscaled hud space, so they are scaled and offset here. With bounds.x
        // 10, scale 1.5 and renderX 50, left is 65. The edges count as hits.
        val bounds = hud?.bounds(selector) ?: return
        val left = renderX + bounds.x * scale
        val top = renderY + bounds.y * scale
        if (mouseX >= left &&
            mouseX <= left + bounds.width * scale &&
            mouseY >= top &&
            mouseY <= top + bounds.height * scale
        ) {
            action()
        }
    }

    override fun render(
        drawContext: GuiGraphicsExtractor,
        mouseX: Double,
        mouseY: Double,
    ) {
        if (!checkCondition()) return
        val tree = content ?: return
        val hud =
            hud ?: GuiLibHud(stylesheets).also {
                hud = it
            }

        // The tree is rebuilt only after setContent. Every other frame draws the layout that was
        // already built.
        if (contentChanged) {
            hud.render(tree)
            contentChanged = false
        }

        // Position is updated after the render so that it uses the size of the current content.
        updateRenderPosition(contentWidth(), contentHeight())
        hud.draw(drawContext, renderX, renderY, scale)

        // Tooltips appear only outside the editing screen, where the hover fill and outline are
        // drawn instead.
        if (!inEditingScreen()) {
            drawTooltip(drawContext, mouseX, mouseY)
            return
        }

        val w = (contentWidth() * scale).toInt()
        val h = (contentHeight() * scale).toInt()
        val x = renderX.toInt()
        val y = renderY.toInt()

        if (isOverOverlay(mouseX, mouseY)) {
            drawContext.fill(x, y, x + w, y + h, Color(0, 0, 0, 100).rgb)
        }

        if (selected) {
            drawContext.outline(x, y, w, h, Color(255, 0, 0, 170).rgb)
            // Locale.ROOT keeps the decimal separator a dot in every locale.
            val info = "X: $x Y: $y Scale: %.1f".format(Locale.ROOT, scale)
            drawContext.text(mc.font, info, x, y - mc.font.lineHeight - 1, Color(255, 255, 255, 200).rgb, true)
        }
    }

    private fun drawTooltip(
        drawContext: GuiGraphicsExtractor,
        mouseX: Double,
        mouseY: Double,
    ) {
        val tooltip = tooltip ?: return
        if (!allowedScreens.any { it(mc.screen) }) return
        if (!isOverOverlay(mouseX, mouseY)) return
        val id = idAt(mouseX, mouseY) ?: return
        val text = tooltip(id) ?: return
        RenderUtils2D.drawHoveringString(drawContext, text, mouseX, mouseY, mc.font)
    }

    /** Id of the innermost hit-tested node with an id at the mouse position. */
    private fun idAt(
        mouseX: Double,
        mouseY: Double,
    ): String? {
        val hud = hud ?: return null
        // Screen coordinates are mapped into the unscaled hud space. With renderX 100, scale 2 and
        // mouseX 140, the hit test gets x = 20.
        var node: Element? = hud.root.painter.hitTest(((mouseX - renderX) / scale).toFloat(), ((mouseY - renderY) / scale).toFloat())
        // Walk up through the parents so that hitting a child without an id reports the nearest
        // ancestor that has one.
        while (node != null) {
            node.id?.let { return it }
            node = node.parent
        }
        return null
    }
}
