/*
 * Callback that takes one chunk's X and Z coordinates and can be written as a lambda.
 */
package net.selvotec.mod.utils.hubcache

fun interface ChunkConsumer {
    fun accept(chunkX: Int, chunkZ: Int)
}
