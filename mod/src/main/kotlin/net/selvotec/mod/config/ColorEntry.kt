/*
 * Stores a colour setting as an ARGB int, written to the settings file as "#AARRGGBB" text and
 * read back from a number or from hex text, with full alpha forced whenever alpha is not allowed.
 */
package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

/** A colour as ARGB; without [allowAlpha] the alpha is always opaque. */
class ColorEntry(
    id: String,
    default: Int,
    name: String,
    description: String,
    val allowAlpha: Boolean,
    val presets: IntArray,
) : ConfigEntry<Int>(id, default, name, description) {
    override fun toJson() = JsonPrimitive("#%08X".format(value))

    /** A number, or text "#RRGGBB" / "#AARRGGBB". */
    override fun parse(json: JsonElement): Int? {
        val primitive = json as? JsonPrimitive ?: return null
        val color = when {
            primitive.isNumber -> primitive.asLong.toInt()
            // Six or fewer hex digits get alpha FF, so "#00FF00" gives 0xFF00FF00, while eight
            // digits keep their own alpha; text that is not hex gives null.
            primitive.isString -> primitive.asString.removePrefix("#").let { hex ->
                hex.toLongOrNull(16)?.toInt()?.let { if (hex.length <= 6) it or 0xFF000000.toInt() else it }
            }
            else -> null
        } ?: return null
        return if (allowAlpha) color else color or 0xFF000000.toInt()
    }

    override fun typeComments() = listOf(if (allowAlpha) "Color: #AARRGGBB" else "Color: #RRGGBB")
}
