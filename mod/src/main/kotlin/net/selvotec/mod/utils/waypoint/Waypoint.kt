package net.selvotec.mod.utils.waypoint

import net.selvotec.mod.utils.math.SboVec

/**
 * A marked block: a burrow ("burrow"), a guess ("arrow", "guess"), the spade spot ("spadeSpot"),
 * a rare mob ("rareMob") or a shared spot ("world"). [step] is its chain step, 0 when unknown.
 */
class Waypoint(val name: String, val x: Int, val y: Int, val z: Int, val type: String, val step: Int) {
    val pos = SboVec(x, y, z)
    var hidden = false
    /** Stays when the player reaches it without finding a burrow there. */
    var preventInvalidRemoval = false
}
