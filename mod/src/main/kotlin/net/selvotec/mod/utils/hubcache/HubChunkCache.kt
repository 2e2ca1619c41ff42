package net.selvotec.mod.utils.hubcache

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.multiplayer.ClientChunkCache
import net.minecraft.client.multiplayer.ClientLevel
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.settings.categories.General
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.game.World

object HubChunkCache {
    /** Stored chunks, keyed by the area that was cached. */
    private val stores = HashMap<String, ConcurrentHashMap<Long, ChunkSnapshot>>()
    /**
     * 3 s = 3,000,000,000 ns.
     */
    private val CONFIRM_DELAY_NANOS = TimeUnit.SECONDS.toNanos(3)

    @Volatile
    private var manager: FakeChunkManager? = null
    private var levelChangedAt = System.nanoTime()
    private var skippedLevel: ClientLevel? = null
    private var ticks = 0
    private var lastAreas = emptySet<String>()
    /**
     * Starts from the current settings, so the first tick does not count as a settings change.
     */
    private var lastWorkEverywhere = General.chunkCacheWorkEverywhere
    private var lastIslandOnly = General.chunkCacheHubIslandOnly
    @JvmField
    val sodiumLoaded: Boolean = FabricLoader.getInstance().isModLoaded("sodium")
    private val bobbyLoaded: Boolean = FabricLoader.getInstance().isModLoaded("bobby")

    fun cachedChunks(area: String): Map<Long, ChunkSnapshot> = stores[area].orEmpty()

    fun init() {
        Register.onTick(1) {
            tick()
        }
    }

    /**
     * The running manager for [cache], but only when it belongs to that exact cache.
     */
    @JvmStatic
    fun managerFor(cache: ClientChunkCache?): FakeChunkManager? {
        // Read once, so the check and the returned value use the same instance of the volatile
        // field.
        val current = manager ?: return null
        if (current.chunkCache != cache) return null
        return current
    }

    @JvmStatic
    fun isActive() = manager != null

    /**
     * True for chunks outside [HubIsland] while the cache is active in the hub and only the hub
     * island is to be rendered.
     */
    @JvmStatic
    fun hidesChunk(chunkX: Int, chunkZ: Int): Boolean =
        isActive() && World.isInHub() && renderHubIslandOnlyEnabled() &&
            !HubIsland.contains(chunkX, chunkZ)

    @JvmStatic
    fun debugString(): String {
        val current = manager ?: return "SBO: off"
        return "SBO: F ${current.fakeChunkCount} S ${current.storedChunkCount}"
    }

    fun onWorldChange(event: WorldChangeEvent) {
        manager?.let { current ->
            // Store the loaded chunks before they are lost.
            current.captureLoaded()
            current.close(false)
            // Drop any fake light removal still queued.
            (SBOKotlin.mc.connection as? FakeLightQueueExt)?.sbo_flushFakeLightRemoval()
            SBOKotlin.logger.debug("[HubChunkCache] Left {}, {} chunks stored", current.world, current.storedChunkCount)
        }
        manager = null
        skippedLevel = null
        levelChangedAt = System.nanoTime()
    }

    /** Runs on the main thread. */
    fun onDisconnect(event: DisconnectEvent) {
        // Deferred to the main thread because tick() also touches the plain HashMap in stores.
        SBOKotlin.mc.execute {
            manager?.close(false)
            manager = null
            skippedLevel = null
            stores.clear()
            SBOKotlin.logger.debug("[HubChunkCache] Disconnected, stores cleared")
        }
    }

    private fun tick() {
        val current = manager
        // While the feature is off, this clears every store on every tick.
        if (!General.hubChunkCache) {
            current?.close(true)
            manager = null
            stores.clear()
            return
        }

        val areas = cachedAreas()
        val workEverywhere = General.chunkCacheWorkEverywhere
        if (areas != lastAreas || workEverywhere != lastWorkEverywhere) {
            lastAreas = areas
            lastWorkEverywhere = workEverywhere
            skippedLevel = null
            // The everywhere mode keeps its stores, area mode drops the stores of areas left out.
            if (!workEverywhere) {
                // Removing keys through the key view also drops those areas' stored chunks.
                stores.keys.retainAll(areas)
            }
            if (current != null && !isAreaCached(current.world, areas, workEverywhere)) {
                current.close(true)
                manager = null
                return
            }
        }
        if (General.chunkCacheHubIslandOnly != lastIslandOnly) {
            lastIslandOnly = General.chunkCacheHubIslandOnly
            if (current != null) {
                // Start clean with the new setting
                current.close(true)
                manager = null
                skippedLevel = null
                return
            }
        }

        val level = SBOKotlin.mc.level ?: return

        if (current != null) {
            when {
                // The level changed without a world change event
                current.level !== level -> {
                    current.close(false)
                    manager = null
                }
                !extendsServerView() -> {
                    current.close(true)
                    manager = null
                }
                else -> {
                    current.tick()
                    ticks++
                    if (ticks % 200 == 0) logStats(current)
                }
            }
            return
        }

        // Each level is judged once: it is recorded when it is not in a cached area or when a
        // manager is about to be created. It is cleared when the area settings change, so the same
        // level is judged again.
        if (level === skippedLevel) return
        // Wait a moment after a level change before asking what world we are in.
        if (System.nanoTime() - levelChangedAt < CONFIRM_DELAY_NANOS) return

        val world = World.getWorld()
        // The world is not known yet, so the level is not recorded and the lookup is retried on
        // the next tick.
        if (world == "None") return
        val area = world.lowercase(Locale.ROOT)
        if (!isAreaCached(area, areas, workEverywhere)) {
            skippedLevel = level
            return
        }
        // These checks return without recording the level, so they run again every tick until
        // Skyblock is detected and the render distance allows it.
        if (!World.isInSkyblock()) return
        if (!extendsServerView()) return

        // Recorded before the Bobby check, so a paused level is not checked again each tick. It is
        // cleared once the manager is built.
        skippedLevel = level
        // Paused while Bobby is active.
        if (bobbyLoaded && BobbyCompat.isEnabled()) {
            BobbyCompat.notifyOnce()
            return
        }

        // An existing store is reused, so chunks kept from an earlier visit to this area show
        // again.
        val store = stores.getOrPut(area) { ConcurrentHashMap() }
        skippedLevel = null
        // Island-only mode applies only in the hub.
        manager = FakeChunkManager(level, area, store, area == "hub" && General.chunkCacheHubIslandOnly)
        SBOKotlin.logger.info("[HubChunkCache] Showing fake chunks in {}, {} chunks stored", world, store.size)
    }

    /**
     * True when the render distance is above 8 chunks, or when the setting does not require it.
     */
    private fun extendsServerView(): Boolean {
        if (!General.chunkCacheAboveServerOnly) return true
        // A render distance of 9 or more passes; exactly 8 does not.
        return SBOKotlin.mc.options.renderDistance().get() > 8
    }

    private fun logStats(current: FakeChunkManager) {
        val runtime = Runtime.getRuntime()
        // shr 20 turns bytes into MiB, e.g. 536,870,912 bytes gives 512.
        val used = (runtime.totalMemory() - runtime.freeMemory()) shr 20
        SBOKotlin.logger.debug(
            "[HubChunkCache] {}: fake={} stored={} areas={} heap={}MB/{}MB",
            current.world, current.fakeChunkCount, current.storedChunkCount,
            stores.mapValues { it.value.size }, used, runtime.maxMemory() shr 20,
        )
    }

    /** The areas named in the settings, split on commas, trimmed and lowercased. */
    private fun cachedAreas(): Set<String> = buildSet {
        for (entry in General.chunkCacheAreas) {
            for (area in entry.split(',')) {
                // Locale.ROOT keeps lowercasing the same in every locale, e.g. " Hub, Mines" gives
                // hub and mines.
                val name = area.trim().lowercase(Locale.ROOT)
                if (name.isNotEmpty()) add(name)
            }
        }
    }

    private fun isAreaCached(area: String, areas: Set<String>, workEverywhere: Boolean) =
        workEverywhere || areas.contains(area)

    /** Bobby is optional, so it is only reached through reflection. */
    private object BobbyCompat {
        // Never reset, so the message shows at most once per game session.
        private var notified = false

        fun isEnabled(): Boolean = try {
            val bobby = Class.forName("de.johni0702.minecraft.bobby.Bobby")
            val instance = bobby.getMethod("getInstance").invoke(null)
            bobby.getMethod("isEnabled").invoke(instance) as Boolean
        } catch (exception: ReflectiveOperationException) {
            SBOKotlin.logger.warn("[HubChunkCache] Could not check if Bobby is enabled", exception)
            // Assume it is enabled when it cannot be checked.
            true
        }

        fun notifyOnce() {
            if (notified) return
            notified = true
            Chat.chat(
                "§6[SBO] §eBobby is active, so the SBO Chunk Cache is paused. " +
                    "§7Turn Bobby off if you want to use the SBO Chunk Cache instead, it starts from your next lobby.",
            )
        }
    }
}
