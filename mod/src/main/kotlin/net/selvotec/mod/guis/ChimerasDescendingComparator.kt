/*
 * Orders events entries by chimeras, highest first, by swapping compareValues arguments.
 */
package net.selvotec.mod.guis

class ChimerasDescendingComparator : Comparator<EventsGui.Entry> {
    override fun compare(a: EventsGui.Entry, b: EventsGui.Entry): Int = compareValues(b.chimeras, a.chimeras)
}
