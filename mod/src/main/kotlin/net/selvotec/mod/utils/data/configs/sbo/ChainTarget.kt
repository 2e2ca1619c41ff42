/*
 * Immutable integer coordinates with step, max and time values; pos() builds an SboVec from them.
 */
package net.selvotec.mod.utils.data.configs.sbo

import net.selvotec.mod.utils.math.SboVec

data class ChainTarget(
    val x: Int,
    val y: Int,
    val z: Int,
    val step: Int,
    val max: Int,
    val time: Long
) {
    fun pos(): SboVec {
        return SboVec(x, y, z)
    }
}
