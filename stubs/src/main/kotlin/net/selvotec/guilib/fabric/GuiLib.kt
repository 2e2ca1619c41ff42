// Stand-in for the maker's GUI library (net.selvotec.guilib): opening a component tree as the game's
// screen, and rendering one for a HUD. A HUD tree gets a plain flow layout; nothing is drawn, the host
// reads the tree and acts on it (click, type, keys).
package net.selvotec.guilib.fabric

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import net.selvotec.guilib.core.dom.Box
import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.Element
import net.selvotec.guilib.core.dom.Renderer
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.event.MouseEvent

object GuiLib {
    /** Makes [component] the open screen; with [closeOnEscape] false, Escape only runs the tree's own handler. */
    fun open(component: ComponentType<Unit>, styles: List<String>, title: String, closeOnEscape: Boolean = true) {
        Minecraft.getInstance().gui.setScreen(screen(component, styles, title, closeOnEscape))
    }

    fun screen(component: ComponentType<Unit>, styles: List<String>, title: String, closeOnEscape: Boolean = true): GuiLibScreen =
        GuiLibScreen(title, Renderer(component), Assets.stylesheets(styles), closeOnEscape)

    /** Closes the open screen if it is one of this library's. */
    fun close() {
        if (currentScreen() is GuiLibScreen) Minecraft.getInstance().gui.setScreen(null)
    }

    fun currentScreen(): Screen? = Minecraft.getInstance().gui.screen()
}

class GuiLibScreen internal constructor(
    title: String,
    private val renderer: Renderer,
    val stylesheets: Map<String, String>,
    private val closeOnEscape: Boolean,
) : Screen(Component.literal(title)) {
    /** The child-index path of the element last clicked that takes typed text. */
    private var focus: List<Int>? = null

    val tree: Element get() = renderer.tree

    override fun init() {
        renderer.width = width.toFloat()
        renderer.height = height.toFloat()
        renderer.mount()
    }

    override fun removed() = renderer.unmount()

    /**
     * Clicks the element with the id (`#id`) or the text, label or placeholder (the exact one first,
     * else the first holding it): the nearest one of it and its parents that takes a click or typed text,
     * else the first one inside it (a row's control), else inside its nearest parent holding one (an
     * editor's field under its title). `#id text` looks for the text inside the element with that id.
     */
    fun click(target: String): Boolean {
        // An open modal takes the clicks, as it lies over the window.
        val top = tree.walk().lastOrNull { it.tag == "modal" } ?: tree
        if (target.startsWith("#") && ' ' in target) {
            val scope = top.walk().firstOrNull { it.id == target.substring(1).substringBefore(' ') } ?: return false
            return click(scope.walk().toList(), target.substringAfter(' '))
        }
        return click(top.walk().toList(), target)
    }

    private fun click(nodes: List<Element>, target: String): Boolean {
        val hit = if (target.startsWith("#")) nodes.firstOrNull { it.id == target.substring(1) }
        else nodes.firstOrNull { it.label?.trim() == target } ?: nodes.firstOrNull { it.label?.contains(target) == true }
        fun takes(it: Element) = "click" in it.handlers || "type" in it.handlers
        val element = generateSequence(hit) { it.parent }.firstOrNull(::takes)
            ?: generateSequence(hit) { it.parent }.firstNotNullOfOrNull { it.walk().firstOrNull(::takes) } ?: return false
        if ("type" in element.handlers) focus = pathOf(element)
        else element.handlers.getValue("click")(MouseEvent(element.box.x, element.box.y, 0))
        return true
    }

    /** Types [text] into the element last clicked that takes text. */
    fun type(text: String): Boolean {
        val handler = focused()?.handlers?.get("type") ?: return false
        handler(text)
        return true
    }

    /**
     * Keys go to the focused element. Escape goes to it only when it takes keys, and then leaves it;
     * else Escape runs the tree's back handler, or closes the screen.
     */
    fun key(name: String) {
        val keys = focused()?.handlers?.get("key")
        if (name.equals("escape", ignoreCase = true) && keys != null) {
            focus = null
            keys("Escape")
        } else if (name.equals("escape", ignoreCase = true)) {
            val back = renderer.escapeBack
            if (back != null) back() else if (closeOnEscape) onClose()
        } else {
            keys?.invoke(name.replaceFirstChar { it.uppercase() })
        }
    }

    /** A mouse button goes to the focused element when it takes buttons (nothing is laid out to hit). */
    override fun mouseClicked(click: MouseButtonEvent, doubleClick: Boolean): Boolean {
        val handler = focused()?.handlers?.get("mouse") ?: return false
        handler(MouseEvent(click.x.toFloat(), click.y.toFloat(), click.button()))
        return true
    }

    private fun pathOf(element: Element): List<Int> =
        generateSequence(element) { it.parent }.toList().reversed().zipWithNext { parent, child -> parent.children.indexOf(child) }

    private fun focused(): Element? = focus?.fold(tree as Element?) { at, index -> at?.children?.getOrNull(index) }
}

/** A tree rendered for an overlay; drawing hands its text to the draw state, at the given place. */
class GuiLibHud(styles: List<String>) {
    val stylesheets = Assets.stylesheets(styles)
    private var renderer: Renderer? = null

    val root: Element get() = renderer?.tree ?: Element("body")
    val width: Float get() = root.box.width
    val height: Float get() = root.box.height

    fun render(body: NodeBuilder.() -> Unit) {
        renderer?.unmount()
        renderer = Renderer(component("hud") { body() }).also { it.mount() }
        layout(root, 0f, 0f)
    }

    /**
     * A plain flow, so the overlay has a size and hit tests find its elements: a text is as wide as
     * the font makes it and a line high, texts and spans go in a row 4 apart, other elements below.
     */
    private fun layout(element: Element, x: Float, y: Float) {
        val box = element.box
        box.x = x; box.y = y
        val font = Minecraft.getInstance().font
        if (element.tag == "#text") {
            box.width = font.width(element.text!!).toFloat(); box.height = font.lineHeight.toFloat()
            return
        }
        var rowX = x; var rowY = y; var rowHeight = 0f; var right = x
        for (child in element.children) {
            val inline = child.tag == "#text" || child.tag == "span"
            if (!inline && rowX > x) { rowY += rowHeight; rowX = x; rowHeight = 0f }
            layout(child, rowX, rowY)
            right = maxOf(right, child.box.x + child.box.width)
            if (inline) { rowX += child.box.width + 4; rowHeight = maxOf(rowHeight, child.box.height) }
            else rowY += child.box.height
        }
        box.width = right - x; box.height = rowY + rowHeight - y
    }

    fun draw(context: GuiGraphicsExtractor, x: Float, y: Float, scale: Float) {
        val font = Minecraft.getInstance().font
        root.walk().filter { it.tag == "#text" }
            .forEach { context.text(font, it.text!!, (x + it.box.x * scale).toInt(), (y + it.box.y * scale).toInt(), -1, false) }
    }

    fun draw(context: GuiGraphicsExtractor, x: Int, y: Int) = draw(context, x.toFloat(), y.toFloat(), 1f)

    /** The box of the first element matching `#id` or `.class`, or null. */
    fun bounds(selector: String): Box? = root.walk().firstOrNull {
        if (selector.startsWith("#")) it.id == selector.substring(1)
        else it.className?.split(' ')?.contains(selector.removePrefix(".")) == true
    }?.box
}
