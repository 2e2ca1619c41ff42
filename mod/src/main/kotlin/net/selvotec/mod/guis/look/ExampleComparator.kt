/*
 * Orders themes by their example values with compareValues, so a null example sorts before any
 * non-null one.
 */
package net.selvotec.mod.guis.look

import kotlin.comparisons.compareValues

class ExampleComparator : Comparator<SboThemes.Theme> {
    override fun compare(a: SboThemes.Theme, b: SboThemes.Theme): Int = compareValues(a.example, b.example)
}
