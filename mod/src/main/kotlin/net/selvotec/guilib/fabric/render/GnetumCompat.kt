/*
 * Detects an optional Gnetum install once, when the object initializes, and binds method handles
 * to its static rendering field and isCurrentElementUncached method. deferring combines both and
 * reports false whenever Gnetum is absent or a handle fails.
 */
package net.selvotec.guilib.fabric.render

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

import net.fabricmc.loader.api.FabricLoader
import net.selvotec.guilib.core.Log

/**
 * Reads Gnetum's render state through method handles, so Gnetum stays an optional dependency.
 */
object GnetumCompat {

    private val rendering: MethodHandle?
    private val uncached: MethodHandle?

    init {
        var r: MethodHandle? = null
        var u: MethodHandle? = null
        val loader = FabricLoader.getInstance()
        // Both handles stay null unless the mod is loaded, so Class.forName never runs without it.
        if (loader.isModLoaded("gnetum")) {
            try {
                val cls = Class.forName("me.decce.gnetum.Gnetum")
                val lookup = MethodHandles.publicLookup()
                r = lookup.findStaticGetter(cls, "rendering", Boolean::class.javaPrimitiveType)
                u = lookup.findStatic(cls, "isCurrentElementUncached", MethodType.methodType(Boolean::class.javaPrimitiveType))
            } catch (e: Throwable) {
                Log.warn("Gnetum is installed but its API changed, overlays may draw over their text: $e")
                // Resetting both means a failure after the first lookup leaves no half-bound pair.
                r = null
                u = null
            }
        }
        rendering = r
        uncached = u
    }

    val deferring: Boolean
        get() {
            val r = rendering ?: return false
            // Short-circuits, so uncached is invoked only while rendering is true; a non-null
            // rendering implies uncached was bound too.
            return try { (r.invoke() as Boolean) && (uncached!!.invoke() as Boolean) }
            catch (e: Throwable) { false }
        }
}
