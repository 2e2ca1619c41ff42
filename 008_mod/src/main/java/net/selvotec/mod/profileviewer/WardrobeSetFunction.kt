/*
 * Wraps one PlayerItems as an Int-to-list function that returns its wardrobeSet result.
 */
package net.selvotec.mod.profileviewer

/** Function form of [PlayerItems.wardrobeSet]. */
class WardrobeSetFunction(private val receiver: PlayerItems) : (Int) -> List<DisplayItem> {
    override fun invoke(p1: Int): List<DisplayItem> = receiver.wardrobeSet(p1)
}
