package net.selvotec.mod.guis

class ProfitPerHourDescendingComparator : Comparator<EventsGui.Entry> {
    // Entries without a profit per hour count as -1.0.
    override fun compare(a: EventsGui.Entry, b: EventsGui.Entry): Int =
        compareValues(b.profitPerHour ?: -1.0, a.profitPerHour ?: -1.0)
}
