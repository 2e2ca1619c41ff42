// Stand-in for the maker's GUI library (net.selvotec.guilib): the element functions of the DSL. Each
// adds an element with its classes, id, attributes and handlers; controls turn a click or typed text
// into their change callbacks.
package net.selvotec.guilib.core.dsl

import java.util.UUID
import net.selvotec.guilib.core.dom.Element
import net.selvotec.guilib.core.dom.Ref
import net.selvotec.guilib.core.event.ChangeEvent
import net.selvotec.guilib.core.event.KeyEvent
import net.selvotec.guilib.core.event.MouseEvent
import net.selvotec.guilib.fabric.Assets
import net.selvotec.guilib.fabric.entity.FakePlayer

private fun NodeBuilder.el(
    tag: String,
    className: String?,
    id: String? = null,
    style: String? = null,
    key: Any? = null,
    title: String? = null,
    tooltip: String? = null,
    onClick: ((MouseEvent) -> Unit)? = null,
    body: NodeBuilder.() -> Unit = {},
): Element {
    val element = Element(tag, className, id)
    element.attributes["style"] = style
    element.attributes["key"] = key
    element.attributes["title"] = title
    element.attributes["tooltip"] = tooltip
    if (onClick != null) element.handlers["click"] = { onClick(it as MouseEvent) }
    return add(element, body)
}

fun NodeBuilder.div(
    className: String? = null, id: String? = null, style: String? = null, key: Any? = null, title: String? = null,
    classes: String? = null, tooltip: String? = null, ref: Ref<Element>? = null, width: String? = null,
    onClick: ((MouseEvent) -> Unit)? = null, body: NodeBuilder.() -> Unit = {},
) {
    val element = el("div", className ?: classes, id, style, key, title, tooltip, onClick, body)
    element.attributes["width"] = width
    ref?.current = element
}

fun NodeBuilder.span(
    className: String? = null, id: String? = null, style: String? = null, key: Any? = null, title: String? = null,
    tooltip: String? = null, onClick: ((MouseEvent) -> Unit)? = null, body: NodeBuilder.() -> Unit = {},
) {
    el("span", className, id, style, key, title, tooltip, onClick, body)
}

fun NodeBuilder.p(className: String? = null, body: NodeBuilder.() -> Unit = {}) {
    el("p", className, body = body)
}

fun NodeBuilder.b(className: String? = null, body: NodeBuilder.() -> Unit = {}) {
    el("b", className, body = body)
}

fun NodeBuilder.h2(className: String? = null, body: NodeBuilder.() -> Unit = {}) {
    el("h2", className, body = body)
}

fun NodeBuilder.header(className: String? = null, body: NodeBuilder.() -> Unit = {}) {
    el("header", className, body = body)
}

fun NodeBuilder.footer(className: String? = null, body: NodeBuilder.() -> Unit = {}) {
    el("footer", className, body = body)
}

fun NodeBuilder.main(className: String? = null, body: NodeBuilder.() -> Unit = {}) {
    el("main", className, body = body)
}

fun NodeBuilder.aside(className: String? = null, body: NodeBuilder.() -> Unit = {}) {
    el("aside", className, body = body)
}

fun NodeBuilder.ul(className: String? = null, body: NodeBuilder.() -> Unit = {}) {
    el("ul", className, body = body)
}

fun NodeBuilder.li(className: String? = null, id: String? = null, body: NodeBuilder.() -> Unit = {}) {
    el("li", className, id, body = body)
}

fun NodeBuilder.scroll(className: String? = null, key: Any? = null, scrollRef: Ref<Element>? = null, body: NodeBuilder.() -> Unit = {}) {
    val element = el("scroll", className, key = key, body = body)
    scrollRef?.current = element
}

fun NodeBuilder.a(
    className: String? = null, href: String? = null, title: String? = null, tooltip: String? = null,
    onClick: ((MouseEvent) -> Unit)? = null, body: NodeBuilder.() -> Unit = {},
) {
    el("a", className, title = title, tooltip = tooltip, onClick = onClick, body = body).attributes["href"] = href
}

/** A disabled button keeps its click from reaching any handler. */
fun NodeBuilder.button(
    className: String? = null, title: String? = null, disabled: Boolean = false, active: Boolean = false, key: Any? = null,
    tooltip: String? = null, onClick: ((MouseEvent) -> Unit)? = null, body: NodeBuilder.() -> Unit = {},
) {
    val element = el("button", className, key = key, title = title, tooltip = tooltip, onClick = if (disabled) { _ -> } else onClick, body = body)
    element.attributes["disabled"] = disabled
    element.attributes["active"] = active
}

/** The image ([texture] or [path]) must be on the classpath, under `assets/<namespace>/`. */
fun NodeBuilder.img(
    texture: String? = null, classes: String? = null, id: String? = null, title: String? = null, path: String? = null,
    cls: String? = null, payload: String? = null,
) {
    val src = texture ?: path!!
    Assets.require(src)
    el("img", classes ?: cls, id, title = title).attributes += mapOf("src" to src, "payload" to payload)
}

/** Typed text goes after the value, cut at [maxLength] (0: no limit). */
fun NodeBuilder.input(
    className: String? = null, placeholder: String? = null, type: String = "text", value: String = "", label: String? = null,
    maxLength: Int = 0, onChange: ((ChangeEvent) -> Unit)? = null, onKeyDown: ((KeyEvent) -> Unit)? = null,
    onMouseDown: ((MouseEvent) -> Unit)? = null,
) {
    val element = el("input", className)
    element.attributes += mapOf("type" to type, "value" to value, "placeholder" to placeholder, "label" to label)
    element.handlers["type"] = { typed ->
        val next = value + typed
        onChange?.invoke(ChangeEvent(if (maxLength > 0) next.take(maxLength) else next, false))
    }
    if (onKeyDown != null) element.handlers["key"] = { onKeyDown(KeyEvent(it as String)) }
    if (onMouseDown != null) element.handlers["mouse"] = { onMouseDown(it as MouseEvent) }
}

fun NodeBuilder.tabs(
    value: String, onChange: (String) -> Unit, variant: String? = null, className: String? = null, tabsClass: String? = null,
    body: OptionsBuilder.() -> Unit,
) {
    choices("tabs", className ?: tabsClass, value, onChange, body).attributes["variant"] = variant
}

fun NodeBuilder.segmented(
    value: String, onChange: (String) -> Unit, className: String? = null, cls: String? = null, body: OptionsBuilder.() -> Unit,
) {
    choices("segmented", className ?: cls, value, onChange, body)
}

fun NodeBuilder.select(selected: String, onChange: (ChangeEvent) -> Unit, className: String? = null, body: OptionsBuilder.() -> Unit) {
    choices("select", className, selected, { onChange(ChangeEvent(it, false)) }, body)
}

private fun NodeBuilder.choices(tag: String, className: String?, value: String, pick: (String) -> Unit, body: OptionsBuilder.() -> Unit): Element {
    val element = Element(tag, className)
    this.element.add(element)
    OptionsBuilder(element, scope, value, pick).body()
    return element
}

/** Typed text is read as the new value. */
fun NodeBuilder.slider(
    value: Float, onValueChange: ((Float) -> Unit)? = null, onChange: ((Float) -> Unit)? = null,
    min: Float, max: Float, step: Float, showTicks: Boolean = false, showValue: Boolean = false,
    label: ((Float) -> String)? = null, format: ((Float) -> String)? = null, className: String? = null,
) {
    val element = el("slider", className) { (label ?: format)?.let { +it(value) } }
    element.attributes += mapOf("value" to value, "min" to min, "max" to max, "step" to step, "ticks" to showTicks, "showValue" to showValue)
    element.handlers["type"] = { typed -> (typed as String).toFloatOrNull()?.let { (onValueChange ?: onChange)?.invoke(it) } }
}

fun NodeBuilder.switch(checked: Boolean, onChange: (ChangeEvent) -> Unit) {
    toggle("switch", checked, onChange, null)
}

fun NodeBuilder.checkbox(checked: Boolean, onChange: (ChangeEvent) -> Unit, label: String? = null) {
    toggle("checkbox", checked, onChange, label)
}

private fun NodeBuilder.toggle(tag: String, checked: Boolean, onChange: (ChangeEvent) -> Unit, label: String?) {
    val element = el(tag, null, onClick = { onChange(ChangeEvent((!checked).toString(), !checked)) }) { label?.let { +it } }
    element.attributes["checked"] = checked
}

/** Shown only while [open]; Escape then closes it. */
fun NodeBuilder.modal(open: Boolean, onClose: () -> Unit, cardClass: String? = null, body: NodeBuilder.() -> Unit) {
    if (!open) return
    scope.renderer.escapeBack = onClose
    el("modal", null) { el("div", cardClass, body = body) }
}

/** The content is built only while [open]; a click on the summary toggles it. */
fun NodeBuilder.details(
    summary: String, open: Boolean, onToggle: (Boolean) -> Unit, className: String? = null, id: String? = null, key: Any? = null,
    body: NodeBuilder.() -> Unit,
) {
    el("details", className, id, key = key) {
        el("summary", null, onClick = { onToggle(!open) }) { +summary }
        if (open) body()
    }.attributes["open"] = open
}

fun NodeBuilder.tooltip(
    text: String?, direction: String? = null, delay: Int = 0, className: String? = null, key: Any? = null,
    anchor: NodeBuilder.() -> Unit,
) {
    tooltip({ text?.let { +it } }, direction, delay, className, key, anchor)
}

/** The anchor, then the tip's content in a `tip` element. */
fun NodeBuilder.tooltip(
    content: NodeBuilder.() -> Unit, direction: String? = null, delay: Int = 0, className: String? = null, key: Any? = null,
    anchor: NodeBuilder.() -> Unit,
) {
    val element = el("tooltip", null, key = key) {
        anchor()
        el("tip", className, body = content)
    }
    element.attributes["direction"] = direction
    element.attributes["delay"] = delay.takeIf { it > 0 }
}

fun NodeBuilder.entity(
    entity: FakePlayer, className: String? = null, style: String? = null, rotatable: Boolean = false, mirror: Boolean = false,
    followMouse: Boolean = false, autoScale: Boolean = false,
) {
    val element = el("entity", className, style = style)
    element.attributes += mapOf("name" to entity.name, "rotatable" to rotatable, "mirror" to mirror, "followMouse" to followMouse, "autoScale" to autoScale)
}

fun NodeBuilder.playerHead(uuid: UUID?, className: String? = null) {
    el("player-head", className).attributes["uuid"] = uuid
}

/** The rows of [items] in order, one element a row keyed by [key]. */
fun <T> NodeBuilder.sortableList(
    items: List<T>, key: (T) -> Any, onChange: (List<T>) -> Unit, cls: String? = null, row: NodeBuilder.(T, Int) -> Unit,
) {
    el("sortable-list", cls) {
        items.forEachIndexed { index, item -> el("div", "sortable-row", key = key(item)) { row(item, index) } }
    }
}

/** The given class names, and the first of each pair whose second is true. */
fun classNames(vararg names: Any?): String = names.mapNotNull {
    when (it) {
        is Pair<*, *> -> it.first.takeIf { _ -> it.second == true }
        else -> it
    } as String?
}.filter { it.isNotBlank() }.joinToString(" ")

/** An item slot: the stack's name is the element's text. */
fun NodeBuilder.item(
    stack: net.minecraft.world.item.ItemStack, className: String? = null,
    tooltip: Boolean = true, showTooltip: Boolean = tooltip, hoverEffect: Boolean = true,
) {
    val element = add(Element("item", className, text = stack.hoverName.string)) {}
    element.attributes["tooltip"] = showTooltip
    element.attributes["hoverEffect"] = hoverEffect
}
