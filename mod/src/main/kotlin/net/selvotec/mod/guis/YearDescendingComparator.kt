/*
 * Orders events entries by year, newest first, by reversing compareValues arguments.
 */
package net.selvotec.mod.guis

class YearDescendingComparator : Comparator<EventsGui.Entry> {
    override fun compare(a: EventsGui.Entry, b: EventsGui.Entry): Int = compareValues(b.year, a.year)
}
