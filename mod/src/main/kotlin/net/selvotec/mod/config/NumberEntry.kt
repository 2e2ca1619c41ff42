/*
 * Holds a numeric setting stored as a JSON number. A parsed number is turned into T by the
 * supplied convert function and then rejected if it falls outside the optional range. The type
 * comment shows the type name when there is no range, and otherwise the bounds in plain decimal
 * form.
 */
package net.selvotec.mod.config

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.ranges.ClosedRange

class NumberEntry<T>(
    id: String,
    default: T,
    name: String,
    description: String,
    val range: ClosedRange<T>?,
    val slider: Boolean,
    private val convert: (Number) -> T,
) : ConfigEntry<T>(id, default, name, description) where T : Number, T : Comparable<T> {
    override fun toJson(): JsonPrimitive = JsonPrimitive(value)

    override fun parse(json: JsonElement): T? {
        // Non-primitives, strings and booleans give null, and the range check below runs on the
        // converted value, not the raw JSON number.
        val result = (json as? JsonPrimitive)?.takeIf { it.isNumber }?.asNumber?.let(convert) ?: return null
        return result.takeIf { range == null || it in range }
    }

    override fun typeComments(): List<String> {
        if (range == null) return listOf("Type: ${typeName(default)}")
        // Plain decimal output without grouping or exponent notation
        val format = DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT)).apply {
            isGroupingUsed = false
            // The pattern "0" allows no fraction digits by default, so without this a bound of 0.5
            // would print as 0.
            maximumFractionDigits = 340
        }
        return listOf("Range: ${format.format(range.start.toDouble())} - ${format.format(range.endInclusive.toDouble())}")
    }

    /**
     * Number types not listed here fall back to their simple class name, e.g. Short.
     */
    private fun typeName(value: Number): String = when (value) {
        is Int -> "Integer"
        is Float -> "Float"
        is Double -> "Double"
        is Long -> "Long"
        else -> value.javaClass.simpleName
    }
}
