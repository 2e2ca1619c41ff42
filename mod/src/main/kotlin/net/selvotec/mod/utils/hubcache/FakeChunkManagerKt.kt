/*
 * Holds the hub-island setting lookup and the chunk-to-area overlap test shared by the chunk cache
 * code.
 */
@file:JvmName("FakeChunkManagerKt")

package net.selvotec.mod.utils.hubcache

import net.minecraft.world.phys.AABB
import net.selvotec.mod.settings.categories.General

fun renderHubIslandOnlyEnabled(): Boolean = General.chunkCacheRenderHubIslandOnly

fun inArea(chunkX: Int, chunkZ: Int, area: AABB): Boolean {
    val minX = chunkX * 16.0
    val minZ = chunkZ * 16.0
    // Pads the area by one chunk on each side.
    val pad = 16.0
    // Chunk 1 spans x 16 to 32, so a box with minX 40 still matches because 40 minus 16 is 24,
    // which is below 32.
    return area.minX - pad < minX + 16.0 && area.maxX + pad >= minX &&
        area.minZ - pad < minZ + 16.0 && area.maxZ + pad >= minZ
}
