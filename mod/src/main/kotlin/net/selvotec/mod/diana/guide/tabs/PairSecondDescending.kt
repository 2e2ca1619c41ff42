/*
 * Orders pairs by their Double second component, largest first, ignoring the first component.
 */
package net.selvotec.mod.diana.guide.tabs

import kotlin.comparisons.compareValues

private class PairSecondDescending : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int {
        return compareValues(b.second, a.second)
    }
}
