package net.selvotec.mod.utils.hubcache

import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.multiplayer.ClientChunkCache
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.network.chat.Component
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guesses.ArrowGuessBurrow
import net.selvotec.mod.settings.categories.General
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.game.World

/**No Feature Class**/
object HubChunkCache {
    /** Whether Sodium is installed. */
    @JvmField
    val sodiumLoaded: Boolean = FabricLoader.getInstance().isModLoaded("sodium")
    /**
     * Checked first, so the Bobby reflection only runs when Bobby is installed.
     */
    private val bobbyLoaded: Boolean = FabricLoader.getInstance().isModLoaded("bobby")

    // wait this long after a world change before fake chunks are shown
    private val CONFIRM_DELAY_NANOS = TimeUnit.SECONDS.toNanos(3L)
    private const val LOG_INTERVAL_TICKS = 200

    @Volatile
    private var manager: FakeChunkManager? = null
    /**
     * Keyed by lowercased area id; touched on the client thread only, unlike the concurrent maps
     * handed to managers.
     */
    private val stores = HashMap<String, ConcurrentHashMap<Long, ChunkSnapshot>>()

    private var levelChangedAt = System.nanoTime()
    private var skippedLevel: ClientLevel? = null
    private var lastAreas: Set<String> = emptySet()
    /**
     * Seeded from the setting so the first tick does not rebuild.
     */
    private var lastIslandOnly = General.chunkCacheHubIslandOnly
    private var ticks = 0

    fun init() {
        Register.onTick(1) { tick() }
    }

    /** Mixin hook, the live manager when it belongs to the given chunk cache, else null. */
    @JvmStatic
    fun managerFor(cache: ClientChunkCache): FakeChunkManager? {
        // One read of the volatile field, so the null check and comparison see the same manager.
        val current = manager ?: return null
        return if (current.chunkCache === cache) current else null
    }

    @JvmStatic
    fun isActive(): Boolean = manager != null

    @Suppress("unused")
    @JvmStatic
    fun debugString(): String {
        val current = manager ?: return "SBO: off"
        return "SBO: F ${current.fakeChunkCount} S ${current.storedChunkCount}"
    }

    fun onWorldChange(event: WorldChangeEvent) {
        manager?.let { left ->
            left.captureLoaded()
            left.close(flush = false)
            // flushes the pending light removal of fake chunks
            (SBOKotlin.mc.connection as? FakeLightQueueExt)?.sbo_flushFakeLightRemoval()
            SBOKotlin.logger.debug("[HubChunkCache] Left ${left.world}, ${left.storedChunkCount} chunks stored")
        }
        manager = null
        skippedLevel = null
        levelChangedAt = System.nanoTime()
    }

    fun onDisconnect(event: DisconnectEvent) {
        // runs on the client thread, same as tick
        SBOKotlin.mc.execute {
            manager?.close(flush = false)
            manager = null
            skippedLevel = null
            stores.clear()
            SBOKotlin.logger.debug("[HubChunkCache] Disconnected, stores cleared")
        }
    }

    private fun tick() {
        val current = manager

        // off drops the manager and every store
        if (!General.hubChunkCache) {
            if (current != null) {
                current.close(flush = true)
                manager = null
            }
            stores.clear()
            return
        }

        // areas changed, stores of removed areas go and a removed one may drop the live world
        val areas = cachedAreas()
        if (areas != lastAreas) {
            lastAreas = areas
            skippedLevel = null
            stores.keys.retainAll(areas)
            // Returning leaves manager null; the next tick re-evaluates and skips this world.
            if (current != null && current.world !in areas) {
                current.close(flush = true)
                manager = null
                return
            }
        }

        // island only changes the manager's bounds, so the manager is rebuilt
        if (General.chunkCacheHubIslandOnly != lastIslandOnly) {
            lastIslandOnly = General.chunkCacheHubIslandOnly
            if (current != null) {
                // The next tick builds a replacement with the new bounds, since the delay has
                // already elapsed.
                current.close(flush = true)
                manager = null
                skippedLevel = null
                return
            }
        }

        val level = SBOKotlin.mc.level ?: return

        if (current != null) {
            // The level was swapped without a world change event.
            if (current.level !== level) {
                // the live world is gone on its own, undo whatever it left behind but keep the store
                current.close(flush = false)
                manager = null
            } else if (!extendsServerView(level)) {
                current.close(flush = true)
                manager = null
            } else {
                current.tick()
                if (++ticks % LOG_INTERVAL_TICKS == 0) logStats(current)
            }
            return
        }

        // this world was already rejected, or we are still waiting out its confirm delay
        if (level === skippedLevel) return
        // nanoTime differences stay correct across wraparound, so fake chunks wait the full three
        // seconds after each world change before appearing.
        if (System.nanoTime() - levelChangedAt < CONFIRM_DELAY_NANOS) return

        val world = World.getWorld()
        // No mark on these early returns, so the world is retried on the next tick once it is
        // known.
        if (world == "None") return
        val areaId = world.lowercase()
        if (areaId !in areas) { // not a cached area, skip this world
            skippedLevel = level
            return
        }

        if (!World.isInSkyblock()) return
        if (!extendsServerView(level)) return
        // The level is marked before the Bobby check, so disableOnce runs at most once per level;
        // a Bobby-enabled lobby stays skipped.
        skippedLevel = level
        if (bobbyLoaded && BobbyCompat.isEnabled()) { // Bobby has to be off for the cache
            BobbyCompat.disableOnce()
            return
        }

        // Stores outlive managers, so returning to an area reuses the chunks kept from the last
        // visit.
        val store = stores.getOrPut(areaId) { ConcurrentHashMap() }
        // Cleared only once a manager exists, so later area or option changes can re-evaluate this
        // level.
        skippedLevel = null
        val area = if (areaId == "hub" && General.chunkCacheHubIslandOnly) ArrowGuessBurrow.HUB_BOUNDS else null
        manager = FakeChunkManager(level, areaId, store, area)
        SBOKotlin.logger.info("[HubChunkCache] Showing fake chunks in $world, ${store.size} chunks stored")
    }

    /**
     * Whether the granted render distance covers an area the server never told us about.
     */
    private fun extendsServerView(level: ClientLevel): Boolean {
        // With the option off, any render distance counts.
        if (!General.chunkCacheAboveServerOnly) return true
        // render distances up to 8 are taken as covered by the server
        return SBOKotlin.mc.options.renderDistance().get() > 8
    }

    private fun logStats(current: FakeChunkManager) {
        val runtime = Runtime.getRuntime()
        // Shifting by 20 turns bytes into MiB, e.g. 536870912 gives 512.
        val usedMb = (runtime.totalMemory() - runtime.freeMemory()) shr 20
        SBOKotlin.logger.debug("[HubChunkCache] ${current.world}: fake=${current.fakeChunkCount} stored=${current.storedChunkCount} areas=${stores.mapValues { it.value.size }} heap=${usedMb}MB/${runtime.maxMemory() shr 20}MB")
    }

    /**
     * Entries are trimmed and lowercased and blanks dropped, e.g. " Hub ," gives {hub}.
     */
    private fun cachedAreas(): Set<String> =
        General.chunkCacheAreas.mapNotNullTo(HashSet()) { it.trim().lowercase().ifEmpty { null } }

    /** Reflective access to the optional Bobby mod. */
    private object BobbyCompat {
        fun isEnabled(): Boolean = try {
            val bobby = Class.forName("de.johni0702.minecraft.bobby.Bobby")
            val instance = bobby.getMethod("getInstance").invoke(null)
            bobby.getMethod("isEnabled").invoke(instance) as Boolean
        } catch (e: ReflectiveOperationException) {
            SBOKotlin.logger.warn("[HubChunkCache] Could not check if Bobby is enabled", e)
            // If Bobby cannot be queried it counts as enabled, keeping the cache off.
            true
        }

        /** Best effort, turns Bobby off in its config until that has worked once. */
        fun disableOnce() {
            // Once set, the config is never touched again, even if the user re-enables Bobby.
            if (DataManager.sboData.bobbyDisabledBySbo) return

            val config = FabricLoader.getInstance().configDir.resolve("bobby.conf")
            try {
                // A missing file counts as empty and ends up as just "enabled=false".
                val text = if (Files.exists(config)) Files.readString(config) else ""
                // Keeps indentation and accepts "=" or ":", e.g. "  enabled: true" becomes "
                // enabled=false".
                val enabledField = Regex("""(?m)^([ \t]*)enabled[ \t]*[=:][ \t]*true\b""")
                val updated = if (enabledField.containsMatchIn(text)) {
                    enabledField.replace(text) { "${it.groupValues[1]}enabled=false" }
                } else {
                    "enabled=false\n$text" // key missing from the file
                }
                Files.writeString(config, updated)
                // Set only after a successful write, so a failed attempt is retried on a later
                // level.
                DataManager.sboData.bobbyDisabledBySbo = true
            } catch (e: Exception) {
                SBOKotlin.logger.error("[HubChunkCache] Could not disable Bobby", e)
                Chat.chat("§6[SBO] §cCould not disable Bobby, please turn it off yourself so the SBO Chunk Cache can work.")
                return
            }

            Chat.chat("§6[SBO] §eBobby was disabled, the SBO Chunk Cache replaces it. It starts on your next lobby. §7You can turn Bobby back on in its settings, SBO will not touch it again.")
            SBOKotlin.toast(
                Component.literal("SBO disabled Bobby"),
                Component.literal("The SBO Chunk Cache replaces it, from your next lobby on."),
            )
        }
    }
}
