/*
 * Orders events entries by profit, highest first, via swapped compareValues arguments.
 */
package net.selvotec.mod.guis

class ProfitDescendingComparator : Comparator<EventsGui.Entry> {
    override fun compare(a: EventsGui.Entry, b: EventsGui.Entry): Int = compareValues(b.profit, a.profit)
}
