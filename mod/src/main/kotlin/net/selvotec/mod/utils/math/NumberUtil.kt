/*
 * Formats numbers for display: a value whose size reaches a thousand or more is divided by the
 * largest threshold it reaches and given that suffix, and smaller values print whole or with one
 * decimal.
 */
package net.selvotec.mod.utils.math

import java.util.Locale
import kotlin.math.abs

object NumberUtil {
    private val SUFFIXES = listOf(1e12 to "T", 1e9 to "B", 1e6 to "M", 1e3 to "k")

    /** 1234567 is "1.23M", 950 stays "950"; negative numbers keep their sign. */
    fun formatNumber(number: Number): String {
        val value = number.toDouble()
        for ((size, suffix) in SUFFIXES) {
            // Thresholds are tried largest first, and zeros then the dot are trimmed, so 1500
            // gives "1.50", then "1.5k", and 2000 gives "2.00", then "2k".
            if (abs(value) >= size) return "%.2f".format(Locale.ROOT, value / size).trimEnd('0').trimEnd('.') + suffix
        }
        return if (value == Math.floor(value)) value.toLong().toString() else "%.1f".format(Locale.ROOT, value)
    }
}
