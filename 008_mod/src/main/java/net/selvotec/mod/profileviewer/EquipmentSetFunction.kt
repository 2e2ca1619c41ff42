/*
 * Wraps one PlayerItems as an Int-to-list function that returns its equipmentSet result.
 */
package net.selvotec.mod.profileviewer

/** Function form of [PlayerItems.equipmentSet]. */
class EquipmentSetFunction(private val receiver: PlayerItems) : (Int) -> List<DisplayItem> {
    override fun invoke(p1: Int): List<DisplayItem> = receiver.equipmentSet(p1)
}
