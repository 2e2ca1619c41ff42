/*
 * Sorts MfRow entries highest value first by passing b before a to compareValues.
 */
package net.selvotec.mod.diana.guide.tabs

import kotlin.comparisons.compareValues

private class MfRowValueDescending : Comparator<MfRow> {
    override fun compare(a: MfRow, b: MfRow): Int {
        return compareValues(b.value, a.value)
    }
}
