/*
 * Groups scanned slots by themselves, so Grouping operations such as eachCount tally equal slots.
 */
package net.selvotec.mod.diana.guide.tabs

import kotlin.collections.Grouping
import net.selvotec.mod.diana.guide.ScannedSlot

private class MissingHoverGrouping(private val source: Iterable<ScannedSlot>) : Grouping<ScannedSlot, ScannedSlot> {
    override fun sourceIterator(): Iterator<ScannedSlot> = source.iterator()
    /**
     * Keys follow ScannedSlot's equals, so duplicate slots fall into one group.
     */
    override fun keyOf(element: ScannedSlot): ScannedSlot = element
}
