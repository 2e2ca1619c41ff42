/*
 * Computes a shrink factor from the referenced element's box and the document viewport every 100
 * ms and keeps it in state; the returned Fit carries a transform style only while that factor is
 * below 1.
 */
package net.selvotec.mod.guis.look

import kotlin.math.abs

import net.selvotec.guilib.core.dsl.ComponentScope

// Periodically shrinks the referenced element so it fits within 96% of the viewport.
fun ComponentScope.useFitScale(): Fit {
    val ref = useElementRef()
    val doc = useDocument()
    var scale by useState(1f)

    useInterval(100L) {
        val box = ref.current?.box ?: return@useInterval
        if (box.width <= 0f || box.height <= 0f) return@useInterval

        // Capped at 1 so the element is never enlarged; a box 1000 wide in an 800 wide viewport
        // gives 0.96 × 800 / 1000 = 0.768.
        val next = minOf(
            1f,
            minOf(0.96f * doc.viewportWidth / box.width, 0.96f * doc.viewportHeight / box.height)
        )
        if (abs(next - scale) > 0.005f) scale = next
    }

    return Fit(
        ref = ref,
        style = if (scale < 1f) "transform: scale($scale)" else null,
    )
}
