// Stand-in for the maker's GUI library (net.selvotec.guilib): images read from the classpath, turned
// into textures of a size and tint. Nothing is rasterised; a texture is a named handle.
package net.selvotec.guilib.fabric.image

import net.minecraft.resources.Identifier
import net.selvotec.guilib.fabric.Assets

object Images {
    class Entry internal constructor(val id: String, val bytes: ByteArray)

    class Texture internal constructor(val id: Identifier, val width: Int, val height: Int)

    /** The image named `namespace:path`; a missing one is an error. */
    fun entry(src: String): Entry? = Entry(src, Assets.require(src))

    /** GUI units in pixels, at the GUI scale of 1. */
    fun physical(size: Float): Int = kotlin.math.ceil(size).toInt()

    fun texture(entry: Entry, width: Int, height: Int, color: Int): Texture? =
        Texture(Identifier.fromNamespaceAndPath("guilib", "image/${entry.id.replace(':', '/')}/${width}x$height/${Integer.toHexString(color)}"), width, height)
}
