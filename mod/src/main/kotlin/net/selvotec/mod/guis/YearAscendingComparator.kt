/*
 * Orders events entries by year, earliest first; equal years compare as zero.
 */
package net.selvotec.mod.guis

class YearAscendingComparator : Comparator<EventsGui.Entry> {
    override fun compare(a: EventsGui.Entry, b: EventsGui.Entry): Int = compareValues(a.year, b.year)
}
