// Stand-in for Sodium's chunk tracker of a level: the status flags (1 and 2) of each chunk it is to draw.
// SodiumCompat reaches it only when the mod sodium is loaded.
package net.caffeinemc.mods.sodium.client.render.chunk.map;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

public final class ChunkTrackerHolder {
    private static final Map<ClientLevel, ChunkTrackerHolder> TRACKERS = new WeakHashMap<>();
    private final Long2IntOpenHashMap flags = new Long2IntOpenHashMap();

    public static ChunkTrackerHolder get(ClientLevel level) {
        return TRACKERS.computeIfAbsent(level, l -> new ChunkTrackerHolder());
    }

    public void onChunkStatusAdded(int x, int z, int flags) {
        this.flags.put(ChunkPos.pack(x, z), this.flags.get(ChunkPos.pack(x, z)) | flags);
    }

    public void onChunkStatusRemoved(int x, int z, int flags) {
        long key = ChunkPos.pack(x, z);
        int left = this.flags.get(key) & ~flags;
        if (left == 0) this.flags.remove(key);
        else this.flags.put(key, left);
    }
}
