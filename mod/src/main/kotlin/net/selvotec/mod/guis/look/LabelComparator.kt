/*
 * Chains onto a previous comparator: its nonzero result wins, and only ties are ordered by
 * lowercase label, so "Dark" and "dark" compare equal.
 */
package net.selvotec.mod.guis.look

import kotlin.comparisons.compareValues

class LabelComparator(private val previous: Comparator<SboThemes.Theme>) : Comparator<SboThemes.Theme> {
    override fun compare(a: SboThemes.Theme, b: SboThemes.Theme): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else compareValues(a.label.lowercase(), b.label.lowercase())
    }
}
