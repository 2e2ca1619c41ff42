package net.selvotec.mod.profileviewer

import net.selvotec.mod.partyfinder.api.TrackingSource

/** Sorts sources by what is left to gain (max - value), largest first. */
class UpgradesComparator<T> : Comparator<TrackingSource> {
    override fun compare(a: TrackingSource, b: TrackingSource): Int {
        // For example, max 10 with value 4 leaves 6 and sorts ahead of max 5 with value 3, which
        // leaves 2.
        return (b.max - b.value).compareTo(a.max - a.value)
    }
}
