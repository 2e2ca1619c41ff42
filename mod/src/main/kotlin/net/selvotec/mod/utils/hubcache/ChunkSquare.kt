/*
 * Tracks a square of chunks around a center and reports, through a ChunkConsumer, each chunk that
 * falls outside it when the center or radius changes. Properties are updated only after all
 * reports are made.
 */
package net.selvotec.mod.utils.hubcache

class ChunkSquare {
    var centerX = 0
        private set

    var centerZ = 0
        private set

    /**
     * With -1, each range such as centerX+1..centerX-1 is empty, so contains is false.
     */
    var radius = -1
        private set

    fun update(newCenterX: Int, newCenterZ: Int, newRadius: Int, removed: ChunkConsumer?): Boolean {
        if (newCenterX == centerX && newCenterZ == centerZ && newRadius == radius) return false
        // For example, radius 1 moving from (0,0) to (1,0) reports the three chunks with x = -1.
        if (removed != null && radius >= 0) {
            for (x in centerX - radius..centerX + radius) {
                val xOutside = x < newCenterX - newRadius || x > newCenterX + newRadius
                for (z in centerZ - radius..centerZ + radius) {
                    if (xOutside || z < newCenterZ - newRadius || z > newCenterZ + newRadius) {
                        removed.accept(x, z)
                    }
                }
            }
        }
        // Callbacks run before this point, so they still see the old center and radius.
        centerX = newCenterX
        centerZ = newCenterZ
        radius = newRadius
        return true
    }

    fun updateCenter(newCenterX: Int, newCenterZ: Int, removed: ChunkConsumer?): Boolean =
        update(newCenterX, newCenterZ, radius, removed)

    fun updateRadius(newRadius: Int, removed: ChunkConsumer?): Boolean =
        update(centerX, centerZ, newRadius, removed)

    fun contains(chunkX: Int, chunkZ: Int): Boolean =
        chunkX in centerX - radius..centerX + radius && chunkZ in centerZ - radius..centerZ + radius
}
