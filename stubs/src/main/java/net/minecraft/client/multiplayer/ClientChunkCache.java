// Stand-in for the client's chunk storage: a square of chunks around the view centre that the server fills
// and empties, with each chunk's sections, and the level's light engine.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.concurrent.atomic.AtomicReferenceArray;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientChunkCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientChunkCache.class);
    private final LevelChunk emptyChunk;
    private final LevelLightEngine lightEngine;
    volatile Storage storage;
    final ClientLevel level;
    private final LongOpenHashSet loadedEmptySections = new LongOpenHashSet();

    public ClientChunkCache(ClientLevel level, int viewDistance) {
        this.level = level;
        // A plain chunk here; Minecraft's cache gives an EmptyLevelChunk, which holds no blocks.
        this.emptyChunk = new LevelChunk(level, new ChunkPos(0, 0));
        this.lightEngine = new LevelLightEngine(level);
        this.storage = new Storage(calculateStorageRange(viewDistance));
    }

    private static int calculateStorageRange(int viewDistance) {
        return Math.max(2, viewDistance) + 3;
    }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    /** Sections without a block in the chunks loaded, as SectionPos longs. */
    public LongOpenHashSet getLoadedEmptySections() { return loadedEmptySections; }

    private static boolean isValidChunk(@Nullable LevelChunk chunk, int x, int z) {
        return chunk != null && chunk.getPos().x() == x && chunk.getPos().z() == z;
    }

    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        if (storage.inRange(x, z)) {
            LevelChunk chunk = storage.chunks.get(storage.getIndex(x, z));
            if (isValidChunk(chunk, x, z)) return chunk;
        }
        return load ? emptyChunk : null;
    }

    public @Nullable LevelChunk replaceWithPacketData(int x, int z, ClientboundLevelChunkPacketData data) {
        if (!storage.inRange(x, z)) {
            LOGGER.warn("Ignoring chunk since it's not in the view range: {}, {}", x, z);
            return null;
        }
        int index = storage.getIndex(x, z);
        LevelChunk chunk = storage.chunks.get(index);
        ChunkPos pos = new ChunkPos(x, z);
        if (!isValidChunk(chunk, x, z)) {
            chunk = new LevelChunk(level, pos);
            storage.replace(index, chunk);
        }
        chunk.replaceWithPacketData(data);
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            long section = SectionPos.asLong(x, chunk.getSectionYFromSectionIndex(i), z);
            if (sections[i].hasOnlyAir()) loadedEmptySections.add(section);
            else loadedEmptySections.remove(section);
        }
        level.onChunkLoaded(pos);
        return chunk;
    }

    public void drop(ChunkPos pos) {
        int index = storage.getIndex(pos.x(), pos.z());
        LevelChunk chunk = storage.chunks.get(index);
        if (isValidChunk(chunk, pos.x(), pos.z())) storage.drop(index, chunk);
    }

    public void updateViewCenter(int x, int z) {
        storage.viewCenterX = x;
        storage.viewCenterZ = z;
    }

    public void updateViewRadius(int viewDistance) {
        int range = calculateStorageRange(viewDistance);
        if (storage.chunkRadius == range) return;
        Storage resized = new Storage(range);
        resized.viewCenterX = storage.viewCenterX;
        resized.viewCenterZ = storage.viewCenterZ;
        for (int i = 0; i < storage.chunks.length(); i++) {
            LevelChunk chunk = storage.chunks.get(i);
            if (chunk != null && resized.inRange(chunk.getPos().x(), chunk.getPos().z())) {
                resized.replace(resized.getIndex(chunk.getPos().x(), chunk.getPos().z()), chunk);
            }
        }
        this.storage = resized;
    }

    public int getLoadedChunksCount() { return storage.chunkCount; }

    public String gatherStats() {
        return storage.chunks.length() + ", " + getLoadedChunksCount();
    }

    final class Storage {
        final AtomicReferenceArray<LevelChunk> chunks;
        final int chunkRadius;
        private final int viewRange;
        volatile int viewCenterX;
        volatile int viewCenterZ;
        int chunkCount;

        Storage(int chunkRadius) {
            this.chunkRadius = chunkRadius;
            this.viewRange = chunkRadius * 2 + 1;
            this.chunks = new AtomicReferenceArray<>(viewRange * viewRange);
        }

        int getIndex(int x, int z) {
            return Math.floorMod(z, viewRange) * viewRange + Math.floorMod(x, viewRange);
        }

        boolean inRange(int x, int z) {
            return Math.abs(x - viewCenterX) <= chunkRadius && Math.abs(z - viewCenterZ) <= chunkRadius;
        }

        void replace(int index, @Nullable LevelChunk chunk) {
            LevelChunk old = chunks.getAndSet(index, chunk);
            if (old != null) {
                chunkCount--;
                level.unload(old);
            }
            if (chunk != null) chunkCount++;
        }

        void drop(int index, LevelChunk chunk) {
            if (chunks.compareAndSet(index, chunk, null)) chunkCount--;
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                loadedEmptySections.remove(SectionPos.asLong(chunk.getPos().x(), chunk.getSectionYFromSectionIndex(i), chunk.getPos().z()));
            }
            level.unload(chunk);
        }
    }
}
