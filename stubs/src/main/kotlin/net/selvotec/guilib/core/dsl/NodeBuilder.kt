// Stand-in for the maker's GUI library (net.selvotec.guilib): the builder the DSL writes into, and the
// component scope with its hooks.
package net.selvotec.guilib.core.dsl

import kotlin.reflect.KProperty
import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.Disposable
import net.selvotec.guilib.core.dom.Document
import net.selvotec.guilib.core.dom.EffectScope
import net.selvotec.guilib.core.dom.Element
import net.selvotec.guilib.core.dom.Ref
import net.selvotec.guilib.core.dom.Renderer
import net.selvotec.guilib.core.dom.Timers

/** Adds nodes to [element]; the component it is built in keeps the hooks. */
open class NodeBuilder internal constructor(val element: Element, scope: ComponentScope?) {
    internal val scope: ComponentScope = scope ?: this as ComponentScope

    operator fun String.unaryPlus() {
        element.add(Element("#text", text = this))
    }

    fun text(text: String, color: String? = null) {
        element.add(Element("#text", text = text)).attributes["color"] = color
    }

    /** Renders [type] with [props] here. */
    operator fun <P> invoke(type: ComponentType<P>, props: P) {
        val path = "${scope.path}/${type.name}#${scope.children++}"
        scope.renderer.mounted += path
        ComponentScope(scope.renderer, path, element).apply { type.render(this, props) }
    }

    /** Renders this component with [props] here, as `View(props)`. */
    @JvmName("render")
    operator fun <P> ComponentType<P>.invoke(props: P) = invoke(this, props)
    /** Renders a component without props here. */
    operator fun ComponentType<Unit>.invoke() = invoke(this, Unit)

    /** Adds [child] and builds its content. */
    internal fun add(child: Element, body: NodeBuilder.() -> Unit = {}): Element {
        element.add(child)
        NodeBuilder(child, scope).body()
        return child
    }
}

class ComponentScope internal constructor(internal val renderer: Renderer, internal val path: String, element: Element) :
    NodeBuilder(element, null) {
    internal var children = 0
    private var hookIndex = 0

    @Suppress("UNCHECKED_CAST")
    internal fun <T> hook(create: () -> T): T {
        val list = renderer.hooks.getOrPut(path) { mutableListOf() }
        if (hookIndex == list.size) list += create()
        return list[hookIndex++] as T
    }

    fun <T> useState(initial: T): State<T> = hook { State(initial, renderer) }

    /** Runs [effect] after the render when [deps] changed since it last ran (with none: once). */
    fun useEffect(vararg deps: Any?, effect: EffectScope.() -> Unit) {
        val hook = hook { Effect() }
        val keys = deps.toList()
        if (hook.deps == keys) return
        hook.deps = keys
        renderer.effects += {
            hook.scope?.dispose()
            hook.scope = EffectScope().apply(effect)
        }
    }

    fun <T> useMemo(vararg deps: Any?, compute: () -> T): T {
        val hook = hook { Memo<T>() }
        val keys = deps.toList()
        if (hook.deps != keys) {
            hook.value = compute()
            hook.deps = keys
        }
        @Suppress("UNCHECKED_CAST")
        return hook.value as T
    }

    /** Runs [block] every [ms] while the component is shown; the latest block is the one run. */
    fun useInterval(ms: Long, block: () -> Unit) {
        val hook = hook { Interval() }
        hook.block = block
        if (hook.timer?.cancelled != false) hook.timer = Timers.add(ms, ms) { hook.block() }
    }

    fun useElementRef(): Ref<Element> = hook { Ref<Element>() }

    fun useDocument(): Document = Document(renderer.width, renderer.height)

    fun useBackgroundBlur(blur: Boolean) {
        root.attributes["blur"] = blur
    }

    fun useBodyClass(className: String, on: Boolean) {
        if (on) root.className = listOfNotNull(root.className, className).joinToString(" ")
    }

    /** The body element of the tree being built. */
    internal val root: Element get() = generateSequence(element) { it.parent }.last()

    private class Effect : Disposable {
        var deps: List<Any?>? = null
        var scope: EffectScope? = null
        override fun dispose() {
            scope?.dispose()
            scope = null
            deps = null
        }
    }

    private class Memo<T> {
        var deps: List<Any?>? = null
        var value: T? = null
    }

    private class Interval : Disposable {
        var block: () -> Unit = {}
        var timer: Timers.Timer? = null
        override fun dispose() {
            timer?.cancelled = true
        }
    }
}

/** A value kept between renders; setting a different one renders again. */
class State<T> internal constructor(initial: T, private val renderer: Renderer) {
    var value: T = initial
        set(next) {
            if (field == next) return
            field = next
            renderer.changed()
        }

    fun get(): T = value

    fun set(next: T) {
        value = next
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    operator fun setValue(thisRef: Any?, property: KProperty<*>, next: T) {
        value = next
    }
}

/** The content of tabs, segmented and select: the choices, the current one marked. */
class OptionsBuilder internal constructor(element: Element, scope: ComponentScope, private val current: String, private val pick: (String) -> Unit) :
    NodeBuilder(element, scope) {
    fun tab(key: String, label: String) = option(key, label)

    fun option(value: String, label: String, hint: String? = null) {
        val choice = add(Element("option", id = null, text = null)) { +label }
        choice.attributes["value"] = value
        choice.attributes["selected"] = value == current
        choice.attributes["hint"] = hint
        choice.handlers["click"] = { pick(value) }
    }
}
