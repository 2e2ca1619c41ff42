package net.selvotec.mod.config

import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible

/**
 * Dependência de uma entrada, verificada por [check] sobre o valor dela.
 *
 * [entry] é resolvida por identidade (lida da delegate do KProperty0), não por id.
 * Entrada não resolvida (delegate que não é ConfigEntry) ⇒ "requisito cumprido".
 */
class Condition internal constructor(
    private val property: KProperty0<*>,
    val state: String,
    private val check: (Any?) -> Boolean,
) {
    /** Entry lida da delegate via reflexão (cacheada). */
    private var resolved: ConfigEntry<*>? = null

    val entry: ConfigEntry<*>?
        get() {
            resolved?.let { return it }
            property.isAccessible = true
            val got = property.getDelegate() as? ConfigEntry<*>
            resolved = got
            return got
        }

    val met: Boolean
        get() = entry?.let { check(it.get()) } ?: true
}
