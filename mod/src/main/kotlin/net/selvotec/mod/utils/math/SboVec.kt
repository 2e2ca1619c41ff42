/*
 * Holds a position as three doubles; each operation returns a new SboVec, and a Vec3 extension
 * converts the game's vectors into it.
 */
package net.selvotec.mod.utils.math

import net.minecraft.world.phys.Vec3
import kotlin.math.floor
import kotlin.math.sqrt

data class SboVec(val x: Double, val y: Double, val z: Double) {
    constructor(x: Int, y: Int, z: Int) : this(x.toDouble(), y.toDouble(), z.toDouble())

    fun add(x: Double, y: Double, z: Double) = SboVec(this.x + x, this.y + y, this.z + z)

    fun add(other: SboVec) = add(other.x, other.y, other.z)

    /**
     * Skips the square root, for comparing distances; distanceTo takes the root of this.
     */
    fun distanceSq(other: SboVec): Double {
        val dx = x - other.x
        val dy = y - other.y
        val dz = z - other.z
        return dx * dx + dy * dy + dz * dz
    }

    fun distanceTo(other: SboVec) = sqrt(distanceSq(other))

    /**
     * Distance in the x-z plane only; the y difference is left out.
     */
    fun distanceToIgnoringY(other: SboVec): Double {
        val dx = x - other.x
        val dz = z - other.z
        return sqrt(dx * dx + dz * dz)
    }

    /**
     * Rounds toward negative infinity, so -0.5 becomes -1.0, not 0.0.
     */
    fun floor() = SboVec(floor(x), floor(y), floor(z))

    /** The block the position is in. */
    fun roundLocationToBlock() = floor()

    companion object {
        fun Vec3.toSboVec() = SboVec(x, y, z)
    }
}
