/*
 * Keeps cached chunk snapshots from the store standing in for real chunks around the player. tick
 * follows the player's view square: it unloads fake chunks that leave the square and loads missing
 * stored ones nearest first, within a per-tick time budget. saveRealChunk captures real chunks
 * into the store and queues the ones inside the view; substitutePending later loads those that
 * have no fake chunk yet. Loading and unloading keep fake light columns, per-section block and sky
 * light, the client's empty-section set and Sodium in step. The store belongs to the caller and is
 * trimmed to the hub island when hubIslandOnly is set.
 */
package net.selvotec.mod.utils.hubcache

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList
import net.minecraft.client.multiplayer.ClientChunkCache
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.SectionPos
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.selvotec.mod.SBOKotlin
import java.util.concurrent.TimeUnit

/**
 * Installs cached chunk snapshots as fake client chunks and feeds their light into the level's light engine.
 * Fake chunks are kept within the player's render distance and replaced as real chunks are captured.
 */
class FakeChunkManager(
    val level: ClientLevel,
    val world: String,
    private val store: MutableMap<Long, ChunkSnapshot>,
    private val hubIslandOnly: Boolean,
) {
    @JvmField
    val chunkCache: ClientChunkCache = level.chunkSource

    /**
     * Wrapped in a synchronized view, but bulk iteration still takes the map's own lock
     * explicitly, as remarkAllLoaded and close do.
     */
    private val fakeChunks: Long2ObjectMap<FakeChunk> = Long2ObjectMaps.synchronize(Long2ObjectOpenHashMap())
    /**
     * Lets getChunk skip the map lookup while no fake chunk exists; load, unload and close update
     * it.
     */
    @Volatile
    private var hasFakeChunks = false

    /**
     * Square of chunks at render-distance radius around the player; its changes drive unloads and
     * reloads in tick.
     */
    private val view = ChunkSquare()
    /**
     * Keys of captured in-view chunks, consumed and cleared by substitutePending.
     */
    private val pendingReplacements = LongArrayList()
    /**
     * Starts true so the first tick loads; set again when the time budget cuts a pass short.
     */
    private var dirty = true

    private val lightColumns = level.lightEngine as FakeLightColumnsExt
    private val blockLight = FakeLightExt.get(level.lightEngine.getLayerListener(LightLayer.BLOCK))
    /**
     * Null in dimensions without sky light, so sky-light additions and removals are skipped there.
     */
    private val skyLight =
        if (level.dimensionType().hasSkyLight()) FakeLightExt.get(level.lightEngine.getLayerListener(LightLayer.SKY))
        else null

    init {
        // Mutates the caller's map, dropping stored chunks outside the hub island once at
        // construction.
        if (hubIslandOnly) store.keys.removeIf { !inArea(ChunkPos.getX(it), ChunkPos.getZ(it)) }
    }

    val fakeChunkCount get() = fakeChunks.size
    val storedChunkCount get() = store.size

    /**
     * Answers null without touching the synchronized map while no fake chunk is loaded.
     */
    fun getChunk(chunkX: Int, chunkZ: Int): LevelChunk? =
        if (!hasFakeChunks) null else fakeChunks.get(ChunkPos.pack(chunkX, chunkZ))

    fun tick() {
        val player = SBOKotlin.mc.player ?: return
        val center = player.chunkPosition()

        // The callback unloads each column that drops out of the square, with no replacement
        // pending; the return value says whether the square changed.
        val changed = view.update(center.x, center.z, SBOKotlin.mc.options.renderDistance().get()) { x, z ->
            unload(x, z, false)
        }
        if (changed || dirty) loadMissing()
    }

    // Center-out order so a budget cutoff still covers the area around the player first.
    private fun loadMissing() {
        dirty = false
        if (store.isEmpty()) return

        val missing = LongArrayList()
        for (x in view.centerX - view.radius..view.centerX + view.radius) {
            for (z in view.centerZ - view.radius..view.centerZ + view.radius) {
                val key = ChunkPos.pack(x, z)
                // Skips columns already faked, not stored, or outside the hub island when that
                // restriction is on.
                if (key in fakeChunks || key !in store || !inArea(x, z)) continue
                // skip positions where a real chunk is already loaded
                if (chunkCache.getChunk(x, z, ChunkStatus.FULL, false) != null) continue
                missing.add(key)
            }
        }
        if (missing.isEmpty()) return

        // Sorts by squared distance from the center, e.g. offset (2,1) gives 5 and (0,3) gives 9,
        // so the first comes first.
        val sorted = missing.toLongArray().sortedBy {
            val dx = ChunkPos.getX(it) - view.centerX
            val dz = ChunkPos.getZ(it) - view.centerZ
            dx * dx + dz * dz
        }

        // The deadline is checked before each load, so a single slow load can still overrun the 2
        // ms.
        val deadline = System.nanoTime() + LOAD_BUDGET_NANOS
        for (i in sorted.indices) {
            if (System.nanoTime() > deadline) {
                dirty = true // the rest loads on the next tick; no chunk is dropped
                return
            }
            loadFromStore(ChunkPos.getX(sorted[i]), ChunkPos.getZ(sorted[i]))
        }
    }

    private fun loadFromStore(chunkX: Int, chunkZ: Int) {
        val snapshot = store[ChunkPos.pack(chunkX, chunkZ)] ?: return
        // A null chunk leaves the position unfaked; it is tried again on a later loadMissing pass.
        val chunk = snapshot.createChunk(level, chunkX, chunkZ) ?: return
        load(chunkX, chunkZ, chunk, snapshot)
    }

    private fun load(chunkX: Int, chunkZ: Int, chunk: FakeChunk, snapshot: ChunkSnapshot) {
        // The map entry and flag are set first, so getChunk already returns the chunk during the
        // light and render work that follows.
        fakeChunks.put(ChunkPos.pack(chunkX, chunkZ), chunk)
        hasFakeChunks = true

        lightColumns.sbo_enableFakeColumn(SectionPos.getZeroNode(chunkX, chunkZ))
        // Index i maps to section Y minLightSection + i; the sky array is read at the same indices
        // as the block array.
        for (i in snapshot.blockLight.indices) {
            val sectionPos = SectionPos.asLong(chunkX, snapshot.minLightSection + i, chunkZ)
            blockLight?.sbo_addFakeLight(sectionPos, snapshot.blockLight[i])
            skyLight?.sbo_addFakeLight(sectionPos, snapshot.skyLight[i])
        }
        markLoaded(chunkX, chunkZ, chunk)

        level.onChunkLoaded(ChunkPos(chunkX, chunkZ))
        // mark every section of the column for re-render
        for (sectionY in level.minSectionY..level.maxSectionY) {
            level.setSectionDirtyWithNeighbors(chunkX, sectionY, chunkZ)
        }
        if (HubChunkCache.sodiumLoaded) SodiumCompat.onFakeChunkAdded(level, chunkX, chunkZ)
    }

    fun unload(chunkX: Int, chunkZ: Int, willBeReplaced: Boolean) {
        val key = ChunkPos.pack(chunkX, chunkZ)
        // No fake chunk at the key makes the whole call a no-op.
        val chunk = fakeChunks.remove(key) ?: return
        hasFakeChunks = !fakeChunks.isEmpty()
        chunk.clearAllBlockEntities()
        lightColumns.sbo_disableFakeColumn(SectionPos.getZeroNode(chunkX, chunkZ))

        // Bounds are read now, so a deferred removal uses the range in effect at unload time.
        val minLight = level.lightEngine.minLightSection
        val maxLight = level.lightEngine.maxLightSection
        val removeLight = Runnable {
            for (sectionY in minLight until maxLight) {
                val sectionPos = SectionPos.asLong(chunkX, sectionY, chunkZ)
                blockLight?.sbo_removeFakeLight(sectionPos)
                skyLight?.sbo_removeFakeLight(sectionPos)
            }
        }

        // When the chunk will be replaced, the light removal is queued on the connection instead of running now,
        // and skipped if a fake chunk has been loaded at this position again by then.
        val lightQueue = SBOKotlin.mc.connection as? FakeLightQueueExt
        // On the queued path markUnloaded is not called, so the column's empty sections stay
        // registered.
        if (willBeReplaced && lightQueue != null) {
            lightQueue.sbo_queueFakeLightRemoval { if (key !in fakeChunks) removeLight.run() }
        } else {
            removeLight.run()
            markUnloaded(chunkX, chunkZ, chunk)
        }
        if (HubChunkCache.sodiumLoaded) SodiumCompat.onFakeChunkRemoved(level, chunkX, chunkZ, willBeReplaced)
    }

    /**
     * Real full chunks only: positions outside the area, unloaded columns and fake chunks are
     * ignored, so a fake is never stored as its own snapshot.
     */
    fun saveRealChunk(chunkX: Int, chunkZ: Int) {
        if (!inArea(chunkX, chunkZ)) return
        val chunk = chunkCache.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) ?: return
        if (chunk is FakeChunk) return

        val snapshot = ChunkSnapshot.capture(chunk) ?: return
        val key = ChunkPos.pack(chunkX, chunkZ)
        // Overwrites any older snapshot for the position.
        store[key] = snapshot
        if (view.contains(chunkX, chunkZ)) pendingReplacements.add(key)
    }

    fun substitutePending() {
        if (pendingReplacements.isEmpty()) return
        for (i in 0 until pendingReplacements.size) {
            val key = pendingReplacements.getLong(i)
            // Positions that already hold a fake chunk are left as they are, not reloaded.
            if (key in fakeChunks) continue
            loadFromStore(ChunkPos.getX(key), ChunkPos.getZ(key))
        }
        // Cleared after one pass, including entries whose snapshot produced no chunk.
        pendingReplacements.clear()
    }

    /**
     * Re-adds air-only sections for every fake chunk while holding the map lock.
     */
    fun remarkAllLoaded() {
        synchronized(fakeChunks) {
            for (chunk in fakeChunks.values) {
                markLoaded(chunk.pos.x, chunk.pos.z, chunk)
            }
        }
    }

    /**
     * Re-notifies Sodium only for positions that currently hold a fake chunk.
     */
    fun refreshSodium(chunkX: Int, chunkZ: Int) {
        if (getChunk(chunkX, chunkZ) != null) {
            SodiumCompat.onFakeChunkAdded(level, chunkX, chunkZ)
        }
    }

    /**
     * Capture every real chunk currently loaded in the client's storage square.
     */
    fun captureLoaded() {
        val square = (chunkCache as ChunkStorageExt).sbo_getStorageSquare()
        // A negative radius is treated as having no storage square, so nothing is captured.
        if (square.radius < 0) return
        for (chunkX in square.centerX - square.radius..square.centerX + square.radius) {
            for (chunkZ in square.centerZ - square.radius..square.centerZ + square.radius) {
                saveRealChunk(chunkX, chunkZ)
            }
        }
        pendingReplacements.clear() // the captured chunks are loaded for real, nothing to substitute
    }

    fun close(unloadFakes: Boolean) {
        if (unloadFakes) {
            // Keys are copied under the lock first, because unload removes entries from the map.
            val keys = synchronized(fakeChunks) { fakeChunks.keys.toLongArray() }
            for (i in keys.indices) {
                unload(ChunkPos.getX(keys[i]), ChunkPos.getZ(keys[i]), false)
            }
        }
        // When unloadFakes is false, fake chunks are dropped without removing their light or
        // empty-section entries.
        fakeChunks.clear()
        hasFakeChunks = false
        pendingReplacements.clear()
    }

    /**
     * True everywhere unless hubIslandOnly limits the area to HubIsland.
     */
    private fun inArea(chunkX: Int, chunkZ: Int) = !hubIslandOnly || HubIsland.contains(chunkX, chunkZ)

    /** Registers the chunk's air-only sections in the client's loaded empty sections. */
    private fun markLoaded(chunkX: Int, chunkZ: Int, chunk: LevelChunk) {
        val sections = chunk.sections
        for (i in sections.indices) {
            if (sections[i].hasOnlyAir()) {
                chunkCache.loadedEmptySections.add(SectionPos.asLong(chunkX, chunk.getSectionYFromSectionIndex(i), chunkZ))
            }
        }
    }

    /**
     * Removes every section key of the column, air-only or not, unlike markLoaded, which adds only
     * air-only ones.
     */
    private fun markUnloaded(chunkX: Int, chunkZ: Int, chunk: LevelChunk) {
        val sections = chunk.sections
        for (i in sections.indices) {
            chunkCache.loadedEmptySections.remove(SectionPos.asLong(chunkX, chunk.getSectionYFromSectionIndex(i), chunkZ))
        }
    }

    private companion object {
        val LOAD_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(2L) // 2 ms per client tick maximum
    }
}
