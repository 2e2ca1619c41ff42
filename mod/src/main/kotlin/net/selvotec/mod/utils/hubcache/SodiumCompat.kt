package net.selvotec.mod.utils.hubcache

import net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder
import net.minecraft.client.multiplayer.ClientLevel

/** The only sodium specific code. */
object SodiumCompat {
    fun onFakeChunkAdded(level: ClientLevel, chunkX: Int, chunkZ: Int) {
        // status flags 3 on every fake chunk added
        ChunkTrackerHolder.get(level).onChunkStatusAdded(chunkX, chunkZ, 3)
    }

    fun onFakeChunkRemoved(level: ClientLevel, chunkX: Int, chunkZ: Int, willBeReplaced: Boolean) {
        // a chunk about to be replaced only clears flag 1
        val flags = if (willBeReplaced) 1 else 3
        // Mirrors the flags added: 3 is 1 and 2, so a replaced chunk keeps flag 2 while a
        // permanent removal clears both.
        ChunkTrackerHolder.get(level).onChunkStatusRemoved(chunkX, chunkZ, flags)
    }
}
