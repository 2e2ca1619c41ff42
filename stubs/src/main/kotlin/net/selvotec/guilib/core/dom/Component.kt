// Stand-in for the maker's GUI library (net.selvotec.guilib): components, effects and the renderer that
// rebuilds a tree when a component's state changes.
package net.selvotec.guilib.core.dom

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.selvotec.guilib.core.dsl.ComponentScope

class ComponentType<P> internal constructor(val name: String, internal val render: ComponentScope.(P) -> Unit)

fun <P> component(name: String, render: ComponentScope.(P) -> Unit): ComponentType<P> = ComponentType(name, render)

/** What an effect may do: run code later, and clean up when it re-runs or its component goes. */
class EffectScope internal constructor() : Disposable {
    private val cleanups = mutableListOf<() -> Unit>()

    fun onCleanup(block: () -> Unit) {
        cleanups += block
    }

    fun setTimeout(ms: Long, block: () -> Unit) {
        val timer = Timers.add(ms, null, block)
        cleanups += { timer.cancelled = true }
    }

    override fun dispose() {
        cleanups.forEach { it() }
        cleanups.clear()
    }
}

/** A hook that holds something to let go of when its component leaves the tree. */
internal interface Disposable {
    fun dispose()
}

/**
 * Builds the tree of [top] and rebuilds it whenever a state of it changes. Hooks are kept by the
 * path of their component in the tree and their order of call; a component that is no longer
 * rendered loses them.
 */
internal class Renderer(private val top: ComponentType<Unit>) {
    var tree = Element("body")
        private set
    var width = 0f
    var height = 0f
    internal val hooks = HashMap<String, MutableList<Any?>>()
    internal val mounted = HashSet<String>()
    internal val effects = mutableListOf<() -> Unit>()
    internal val toasts = mutableListOf<Element>()
    internal var escapeBack: (() -> Unit)? = null
    private var live = false
    private var rendering = false
    private var dirty = false

    fun mount() {
        live = true
        render()
    }

    /** Runs every cleanup; the states stay, so mounting again shows the tree as it was. */
    fun unmount() {
        live = false
        hooks.values.forEach { list -> list.forEach { (it as? Disposable)?.dispose() } }
    }

    fun changed() {
        if (live) render()
    }

    private fun render() {
        if (rendering) {
            dirty = true
            return
        }
        rendering = true
        try {
            do {
                dirty = false
                mounted.clear()
                escapeBack = null
                val body = Element("body")
                ComponentScope(this, top.name, body).apply { top.render(this, Unit) }
                mounted += top.name
                toasts.forEach { body.add(it) }
                tree = body
                for (gone in hooks.keys - mounted) hooks.remove(gone)!!.forEach { (it as? Disposable)?.dispose() }
                val run = effects.toList()
                effects.clear()
                run.forEach { it() }
            } while (dirty && live)
        } finally {
            rendering = false
        }
    }
}

/** Timers run on the client thread, at the first tick after they are due. */
internal object Timers {
    class Timer(var due: Long, val every: Long?, val block: () -> Unit) {
        var cancelled = false
    }

    private val timers = mutableListOf<Timer>()

    init {
        ClientTickEvents.END_CLIENT_TICK.register { run() }
    }

    fun add(ms: Long, every: Long?, block: () -> Unit): Timer = Timer(System.currentTimeMillis() + ms, every, block).also { timers += it }

    private fun run() {
        val now = System.currentTimeMillis()
        for (timer in timers.toList()) {
            if (timer.cancelled || now < timer.due) continue
            if (timer.every != null) timer.due = now + timer.every else timer.cancelled = true
            timer.block()
        }
        timers.removeAll { it.cancelled }
    }
}
