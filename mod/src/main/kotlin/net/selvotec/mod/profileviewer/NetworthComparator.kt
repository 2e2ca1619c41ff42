package net.selvotec.mod.profileviewer

/** Sorts map entries by their value, largest first. */
class NetworthComparator<T> : Comparator<Map.Entry<T, Double>> {
    override fun compare(a: Map.Entry<T, Double>, b: Map.Entry<T, Double>): Int {
        // Comparing b to a reverses the order; NaN counts as greater than any number, so it sorts
        // first.
        return b.value.compareTo(a.value)
    }
}
