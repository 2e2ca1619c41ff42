/*
 * Stands in for chunks the real client cache does not hold, by building them from stored snapshots
 * of real chunks and adding them to the client level. Each tick takes the player's view square and
 * unloads fake chunks that leave it. When the view moved or earlier work is unfinished, it loads
 * the nearest stored chunks that have no real counterpart, within a time budget. Each load or
 * unload also updates fake light, the cache's loaded-chunk and empty-section sets, and Sodium when
 * present. Real chunks are captured into the shared store through saveRealChunk or captureLoaded.
 */
package net.selvotec.mod.utils.hubcache

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList
import java.util.concurrent.TimeUnit
import net.minecraft.client.multiplayer.ClientChunkCache
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.SectionPos
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.phys.AABB
import net.selvotec.mod.SBOKotlin

/**
 * The store map is shared with the caller and changed in place: init prunes it, and saveRealChunk
 * adds to it.
 */
class FakeChunkManager(
    val level: ClientLevel,
    val world: String,
    private val store: MutableMap<Long, ChunkSnapshot>,
    private val area: AABB?,
) {
    val chunkCache: ClientChunkCache = level.chunkSource
    /**
     * Synchronized so that other threads can read through getChunk; iterating it still needs a
     * manual lock on the map.
     */
    private val fakeChunks: Long2ObjectMap<FakeChunk> = Long2ObjectMaps.synchronize(Long2ObjectOpenHashMap())
    /**
     * Lets getChunk return null without a map lookup while no fake chunk exists.
     */
    @Volatile
    private var hasFakeChunks: Boolean = false
    private val view = ChunkSquare()
    private val pendingReplacements = LongArrayList()
    /**
     * Starts true so the first tick loads chunks even if the view has not moved.
     */
    private var dirty: Boolean = true

    private val lightColumns: FakeLightColumnsExt = level.lightEngine as FakeLightColumnsExt
    private val blockLight: FakeLightExt? = FakeLightExt.get(level.lightEngine.getLayerListener(LightLayer.BLOCK))
    private val skyLight: FakeLightExt? =
        if (level.dimensionType().hasSkyLight()) FakeLightExt.get(level.lightEngine.getLayerListener(LightLayer.SKY)) else null

    val fakeChunkCount: Int
        get() = this.fakeChunks.size

    val storedChunkCount: Int
        get() = this.store.size

    fun getChunk(chunkX: Int, chunkZ: Int): LevelChunk? {
        if (!this.hasFakeChunks) return null
        return fakeChunks[ChunkPos.pack(chunkX, chunkZ)]
    }

    init {
        if (area != null) {
            // With an area set, drops stored snapshots outside it from the caller's map.
            this.store.keys.removeIf { !inArea(ChunkPos.getX(it), ChunkPos.getZ(it)) }
        }
    }

    fun tick() {
        val player = SBOKotlin.mc.player ?: return

        val center = player.chunkPosition()
        // Columns that the view square hands to this callback are unloaded at once, with light
        // removed immediately.
        val moved = this.view.update(
            center.x,
            center.z,
            SBOKotlin.mc.options.renderDistance().get()
        ) { cx, cz -> this.unload(cx, cz, false) }

        if (moved || this.dirty) {
            this.loadMissing()
        }
    }

    private fun loadMissing() {
        // Cleared first; only a budget overrun sets it again, so a later tick resumes loading
        // without any movement.
        this.dirty = false
        if (this.store.isEmpty()) return

        val missing = LongArrayList()
        for (cx in (this.view.centerX - this.view.radius)..(this.view.centerX + this.view.radius)) {
            for (cz in (this.view.centerZ - this.view.radius)..(this.view.centerZ + this.view.radius)) {
                val key = ChunkPos.pack(cx, cz)
                if (this.fakeChunks.containsKey(key) || !this.store.containsKey(key)) continue
                if (!inArea(cx, cz)) continue
                // Only columns with no FULL real chunk get a fake one.
                if (this.chunkCache.getChunk(cx, cz, ChunkStatus.FULL, false) == null) missing.add(key)
            }
        }
        if (missing.isEmpty()) return

        // Nearest first by squared distance: with centre (10,10), key (12,11) scores 5 and loads
        // before (10,13), which scores 9.
        val sorted = missing.toLongArray().sortedBy { key ->
            val dx = ChunkPos.getX(key) - this.view.centerX
            val dz = ChunkPos.getZ(key) - this.view.centerZ
            dx * dx + dz * dz
        }
        val deadline = System.nanoTime() + LOAD_BUDGET_NANOS
        for (key in sorted) {
            // The check runs before each load, so one slow load can overshoot the budget by its
            // own length.
            if (System.nanoTime() > deadline) {
                this.dirty = true
                return
            }
            loadFromStore(ChunkPos.getX(key), ChunkPos.getZ(key))
        }
    }

    private fun loadFromStore(chunkX: Int, chunkZ: Int) {
        val snapshot = this.store[ChunkPos.pack(chunkX, chunkZ)] ?: return
        // A snapshot that yields no chunk is skipped, and later passes try it again.
        val chunk = snapshot.createChunk(this.level, chunkX, chunkZ) ?: return
        this.load(chunkX, chunkZ, chunk, snapshot)
    }

    private fun load(chunkX: Int, chunkZ: Int, chunk: FakeChunk, snapshot: ChunkSnapshot) {
        this.fakeChunks[ChunkPos.pack(chunkX, chunkZ)] = chunk
        this.hasFakeChunks = true
        this.lightColumns.sbo_enableFakeColumn(SectionPos.getZeroNode(chunkX, chunkZ))

        // Indexes skyLight with the same i, so snapshots need at least as many sky entries as
        // block entries.
        for (i in 0 until snapshot.blockLight.size) {
            val sectionPos = SectionPos.asLong(chunkX, snapshot.minLightSection + i, chunkZ)
            this.blockLight?.sbo_addFakeLight(sectionPos, snapshot.blockLight[i])
            this.skyLight?.sbo_addFakeLight(sectionPos, snapshot.skyLight[i])
        }

        this.markLoaded(chunkX, chunkZ, chunk)
        this.level.onChunkLoaded(ChunkPos(chunkX, chunkZ))
        // Every section of the level's height is marked dirty, neighbours included, so the column
        // re-renders.
        for (sectionY in this.level.minSectionY..this.level.maxSectionY) {
            this.level.setSectionDirtyWithNeighbors(chunkX, sectionY, chunkZ)
        }
        if (HubChunkCache.sodiumLoaded) SodiumCompat.onFakeChunkAdded(this.level, chunkX, chunkZ)
    }

    fun unload(chunkX: Int, chunkZ: Int, willBeReplaced: Boolean) {
        val key = ChunkPos.pack(chunkX, chunkZ)
        // Does nothing for keys with no fake chunk, so real chunks are never touched here.
        val chunk = this.fakeChunks.remove(key) ?: return
        this.hasFakeChunks = !this.fakeChunks.isEmpty()
        chunk.clearAllBlockEntities()

        this.lightColumns.sbo_disableFakeColumn(SectionPos.getZeroNode(chunkX, chunkZ))

        // Read now because the removal may run later through the queue.
        val minSection = this.level.lightEngine.minLightSection
        val maxSection = this.level.lightEngine.maxLightSection
        val removeLight = Runnable {
            for (sectionY in minSection until maxSection) {
                val sectionPos = SectionPos.asLong(chunkX, sectionY, chunkZ)
                this.blockLight?.sbo_removeFakeLight(sectionPos)
                this.skyLight?.sbo_removeFakeLight(sectionPos)
            }
        }
        val queue = SBOKotlin.mc.connection as? FakeLightQueueExt

        // When a real chunk replaces this one, light removal is queued and skipped if a fake chunk
        // is back at the key by then. The cache's loaded-chunk and empty-section sets are left as
        // they are in this branch.
        if (willBeReplaced && queue != null) {
            queue.sbo_queueFakeLightRemoval {
                if (!this.fakeChunks.containsKey(key)) removeLight.run()
            }
        } else {
            removeLight.run()
            this.markUnloaded(chunkX, chunkZ, chunk)
        }

        if (HubChunkCache.sodiumLoaded) SodiumCompat.onFakeChunkRemoved(this.level, chunkX, chunkZ, willBeReplaced)
    }

    /**
     * Overwrites any older snapshot for the column. A column inside the view is also queued for
     * substitutePending.
     */
    fun saveRealChunk(chunkX: Int, chunkZ: Int) {
        if (!inArea(chunkX, chunkZ)) return
        val real = this.chunkCache.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) ?: return
        if (real is FakeChunk) return

        val snapshot = ChunkSnapshot.capture(real) ?: return
        val key = ChunkPos.pack(chunkX, chunkZ)

        this.store[key] = snapshot

        if (this.view.contains(chunkX, chunkZ)) this.pendingReplacements.add(key)
    }

    fun substitutePending() {
        if (this.pendingReplacements.isEmpty()) return

        // Loads a fake chunk for each queued key that lacks one, whether or not a real chunk is
        // now loaded there.
        for (i in this.pendingReplacements.indices) {
            val key = this.pendingReplacements.getLong(i)
            if (!this.fakeChunks.containsKey(key)) this.loadFromStore(ChunkPos.getX(key), ChunkPos.getZ(key))
        }
        this.pendingReplacements.clear()
    }

    /**
     * Adds every current fake chunk to the cache's loaded-chunk and empty-section sets again.
     */
    fun remarkAllLoaded() {
        synchronized(this.fakeChunks) {
            for (chunk in this.fakeChunks.values) {
                val cx = chunk.pos.x()
                val cz = chunk.pos.z()
                this.markLoaded(cx, cz, chunk)
            }
        }
    }

    fun refreshSodium(chunkX: Int, chunkZ: Int) {
        if (this.getChunk(chunkX, chunkZ) != null) SodiumCompat.onFakeChunkAdded(this.level, chunkX, chunkZ)
    }

    fun captureLoaded() {
        val square = (this.chunkCache as ChunkStorageExt).sbo_getStorageSquare()
        // A negative radius means the cache has no storage square yet.
        if (square.radius < 0) return

        for (cx in (square.centerX - square.radius)..(square.centerX + square.radius)) {
            for (cz in (square.centerZ - square.radius)..(square.centerZ + square.radius)) {
                this.saveRealChunk(cx, cz)
            }
        }
        // Clears what saveRealChunk queued, so a bulk capture never leads to substitution.
        this.pendingReplacements.clear()
    }

    fun close(unloadFakes: Boolean) {
        if (unloadFakes) {
            // Keys are copied under the lock because unload removes entries from the map.
            val keys = synchronized(this.fakeChunks) { this.fakeChunks.keys.toLongArray() }
            for (key in keys) {
                this.unload(ChunkPos.getX(key), ChunkPos.getZ(key), false)
            }
        }
        // Without unloadFakes, fake chunks are dropped without removing their light or cache
        // marks.
        this.fakeChunks.clear()
        this.hasFakeChunks = false
        this.pendingReplacements.clear()
    }

    fun inArea(chunkX: Int, chunkZ: Int): Boolean {
        // A null area admits every chunk.
        val box = area ?: return true
        return inArea(chunkX, chunkZ, box)
    }

    /**
     * Records the column as added and no longer removed, and its air-only sections as added empty
     * sections.
     */
    private fun markLoaded(chunkX: Int, chunkZ: Int, chunk: LevelChunk) {
        this.chunkCache.addedLoadedChunks().add(ChunkPos.pack(chunkX, chunkZ))

        this.chunkCache.removedLoadedChunks().remove(ChunkPos.pack(chunkX, chunkZ))

        for (i in chunk.sections.indices) {
            if (chunk.sections[i].hasOnlyAir()) {
                val sectionPos = SectionPos.asLong(chunkX, chunk.getSectionYFromSectionIndex(i), chunkZ)
                this.chunkCache.addedEmptySections().add(sectionPos)
                this.chunkCache.removedEmptySections().remove(sectionPos)
            }
        }
    }

    /**
     * The mirror of markLoaded: only air-only sections change the empty-section sets.
     */
    private fun markUnloaded(chunkX: Int, chunkZ: Int, chunk: LevelChunk) {
        this.chunkCache.removedLoadedChunks().add(ChunkPos.pack(chunkX, chunkZ))

        this.chunkCache.addedLoadedChunks().remove(ChunkPos.pack(chunkX, chunkZ))

        for (i in chunk.sections.indices) {
            val sectionPos = SectionPos.asLong(chunkX, chunk.getSectionYFromSectionIndex(i), chunkZ)
            if (chunk.sections[i].hasOnlyAir()) {
                this.chunkCache.removedEmptySections().add(sectionPos)
                this.chunkCache.addedEmptySections().remove(sectionPos)
            }
        }
    }

    private companion object {
        /**
         * Two milliseconds of chunk loading per loadMissing pass.
         */
        val LOAD_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(2)
    }
}
