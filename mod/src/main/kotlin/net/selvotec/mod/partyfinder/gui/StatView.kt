package net.selvotec.mod.partyfinder.gui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import net.selvotec.mod.partyfinder.PartyCategories
import net.selvotec.mod.utils.math.NumberUtil

/** How a stat's value reads: coloured pieces, by the kind of the stat in the catalogue. */
object StatView {
    fun valuePieces(statId: String, value: JsonElement?): List<Piece> {
        val def = PartyCategories.stat(statId)
        return when (value) {
            null -> listOf(Piece("?", "gray"))
            is JsonArray -> listOf(Piece(value.joinToString(", ") { label(statId, it) }, "white"))
            is JsonPrimitive -> when {
                value.booleanOrNull != null -> listOf(if (value.booleanOrNull == true) Piece("Yes", "green") else Piece("No", "red"))
                value.isString -> listOf(Piece(label(statId, value), "white"))
                else -> {
                    val n = value.doubleOrNull ?: 0.0
                    // A stat with value labels names its levels (0 is the first label).
                    val text = def?.valueLabels?.getOrNull(n.toInt()) ?: NumberUtil.formatNumber(if (n % 1.0 == 0.0) n.toLong() else n)
                    listOfNotNull(Piece(text, "yellow"), def?.max?.let { Piece("/$it", "gray") }, Piece("~", "gray").takeIf { estimated(statId) })
                }
            }
            else -> listOf(Piece(value.toString(), "white"))
        }
    }

    /** Whether the catalogue marks the stat as not exact. */
    fun estimated(statId: String): Boolean = PartyCategories.stat(statId)?.let { it.accuracy != "exact" } ?: false

    private fun label(statId: String, value: JsonElement): String {
        val id = (value as? JsonPrimitive)?.content ?: value.toString()
        return PartyCategories.choice(statId, id)?.label ?: id
    }
}
