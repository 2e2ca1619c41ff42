package net.selvotec.mod.utils.collection

import kotlin.time.Duration

/** A set whose elements leave it [duration] after they were last added. */
class TimeLimitedSet<T>(private val duration: Duration) {
    // insertion order is time order, as add moves an element to the end
    private val added = LinkedHashMap<T, Long>()

    fun add(element: T) {
        prune()
        added.remove(element)
        added[element] = System.nanoTime()
    }

    fun remove(element: T) {
        added.remove(element)
    }

    operator fun contains(element: T): Boolean {
        prune()
        return element in added
    }

    private fun prune() {
        val now = System.nanoTime()
        val times = added.values.iterator()
        while (times.hasNext() && now - times.next() > duration.inWholeNanoseconds) times.remove()
    }
}
