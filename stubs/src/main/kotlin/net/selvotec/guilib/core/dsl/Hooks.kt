// Stand-in for the maker's GUI library (net.selvotec.guilib): the hooks built on the component scope.
package net.selvotec.guilib.core.dsl

import net.selvotec.guilib.core.dom.Element
import net.selvotec.guilib.core.dom.Timers

/** While [enabled], Escape runs [onBack] instead of closing the screen. */
fun ComponentScope.useEscapeBack(enabled: Boolean = true, onBack: () -> Unit) {
    if (enabled) renderer.escapeBack = onBack
}

fun ComponentScope.useToast(): Toasts = Toasts(this)

/** Toasts are shown at the end of the tree, as `toast` elements, for their duration. */
class Toasts internal constructor(private val scope: ComponentScope) {
    fun error(message: String, title: String? = null, duration: Long = 5000) = add(message, "error", title, duration)

    fun show(message: String, kind: String, title: String? = null, duration: Int = 3500) = add(message, kind, title, duration.toLong())

    private fun add(message: String, kind: String, title: String?, duration: Long) {
        val toast = Element("toast", kind)
        NodeBuilder(toast, scope).apply {
            title?.let { div("toast-title") { +it } }
            div("toast-message") { +message }
        }
        val renderer = scope.renderer
        renderer.toasts += toast
        renderer.changed()
        Timers.add(duration, null) {
            renderer.toasts -= toast
            renderer.changed()
        }
    }
}
