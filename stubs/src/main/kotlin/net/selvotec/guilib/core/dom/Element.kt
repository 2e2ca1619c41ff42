// Stand-in for the maker's GUI library (net.selvotec.guilib): the element tree the DSL builds.
// Screens are not laid out (their boxes stay empty); a HUD tree is (GuiLibHud).
package net.selvotec.guilib.core.dom

/** One node of the tree: a tag with classes, id, attributes, handlers and children; `#text` nodes hold text. */
class Element(val tag: String, var className: String? = null, val id: String? = null, val text: String? = null) {
    var parent: Element? = null
        private set
    val children = mutableListOf<Element>()
    val attributes = linkedMapOf<String, Any?>()
    /** Handlers by event name: click and mouse (a MouseEvent), type (the text typed), key (the key name). */
    val handlers = linkedMapOf<String, (Any) -> Unit>()
    var scrollTop = 0f
    val box = Box()
    val painter = Painter(this)

    fun add(child: Element): Element {
        child.parent = this
        children += child
        return child
    }

    /** What the host finds this node by: its text, else the label or placeholder of a control, else its tooltip or title. */
    val label: String? get() = text ?: (attributes["label"] ?: attributes["placeholder"] ?: attributes["tooltip"] ?: attributes["title"]) as String?

    /** The text of this node and all below it. */
    val textContent: String get() = text ?: children.joinToString("") { it.textContent }

    /** This node and all below it, in document order. */
    fun walk(): Sequence<Element> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }

    /** The tree as indented lines: `tag.class#id [attributes @handlers] "text"`. */
    fun dump(indent: String = ""): String = buildString {
        if (tag == "#text") {
            append(indent).append('"').append(text).append("\"\n")
            return@buildString
        }
        append(indent).append(tag)
        className?.split(' ')?.filter { it.isNotEmpty() }?.forEach { append('.').append(it) }
        id?.let { append('#').append(it) }
        val shown = attributes.filterValues { it != null && it != false && it != "" } + handlers.keys.associate { "@$it" to true }
        if (shown.isNotEmpty()) append(shown.entries.joinToString(" ", " [", "]") { if (it.value == true) it.key else "${it.key}=${it.value}" })
        val only = children.singleOrNull()
        if (only != null && only.tag == "#text") append(" \"").append(only.text).append("\"\n")
        else {
            append('\n')
            children.forEach { append(it.dump("$indent  ")) }
        }
    }
}

/** Where an element was laid out, from the tree's corner; without layout it stays empty. */
class Box(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f)

class Painter internal constructor(private val element: Element) {
    /** The innermost element whose box holds the point, or null. */
    fun hitTest(x: Float, y: Float): Element? {
        val box = element.box
        if (x < box.x || y < box.y || x >= box.x + box.width || y >= box.y + box.height) return null
        return element.children.asReversed().firstNotNullOfOrNull { it.painter.hitTest(x, y) } ?: element
    }
}

class Ref<T>(var current: T? = null)

/** The size of the screen a tree is shown on. */
class Document(val viewportWidth: Float, val viewportHeight: Float)
