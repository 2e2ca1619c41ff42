package net.selvotec.mod.utils.waypoint

import net.selvotec.mod.utils.math.SboVec

/** Where a warp lands; [unlocked] warps are offered, [extraBlocks] is the way out of the landing spot. */
class WarpPoint(val position: SboVec, val unlocked: Boolean, val extraBlocks: Double = 0.0) {
    val pos get() = position
}

/** The Hub's warps besides /warp hub. */
enum class AdditionalHubWarps(val warpPoint: WarpPoint) {
    CASTLE(WarpPoint(SboVec(-250.5, 130.0, 45.5), true)),
    CRYPT(WarpPoint(SboVec(-190.5, 74.0, -88.5), true, 15.0)),
    DA(WarpPoint(SboVec(91.5, 75.0, 173.5), true)),
    MUSEUM(WarpPoint(SboVec(-75.5, 76.0, 80.5), true)),
    WIZARD(WarpPoint(SboVec(42.5, 122.0, 69.5), true, 10.0)),
    STONKS(WarpPoint(SboVec(-52.5, 70.0, -49.5), false));

    val lowercaseName = name.lowercase()
}
