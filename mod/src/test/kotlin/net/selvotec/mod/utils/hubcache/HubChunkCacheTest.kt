/*
 * Tests HubChunkCache, which keeps chunks the server drops in a hub lobby and shows them again as
 * FakeChunk objects until the server resends them. enter joins a lobby, puts the area into the tab
 * list and the sidebar, and waits for the cache to judge it. send hands the client a chunk built
 * here with its light, and forget drops it as the server would. shown reads what the client holds
 * without loading anything, so null means nothing is displayed. After each test the settings and
 * Bobby are set back.
 */
package net.selvotec.mod.utils.hubcache

import de.johni0702.minecraft.bobby.Bobby
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.chunk.DataLayer
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.level.levelgen.Heightmap
import net.selvotec.mod.TestHost
import net.selvotec.mod.diana.guesses.HubBoundsScan
import net.selvotec.mod.settings.categories.General
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HubChunkCacheTest {
    private val host = TestHost.also { it.mc }

    @AfterEach
    fun defaults() {
        General.hubChunkCache = true
        General.chunkCacheHubIslandOnly = true
        General.chunkCacheAboveServerOnly = false
        host.mc.options.renderDistance().set(12)
        Bobby.getInstance().enabled = false
    }

    /** Joins a lobby of the area and waits for the cache to judge it (3 s after the world change). */
    private fun enter(name: String) {
        host.join(name.lowercase())
        val connection = host.mc.connection!!
        // Empties the listed players first, so the tab holds only the area line added next.
        connection.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(connection.listedOnlinePlayers.map { it.id }))
        host.tab("Area: $name")
        host.sidebar("§e§lSKYBLOCK")
        // 3.3 s leaves 300 ms over the 3 s wait, and the two ticks let the cache act.
        Thread.sleep(3300)
        host.ticks(2)
    }

    private fun send(x: Int, z: Int, top: Block, vararg blockEntities: CompoundTag) {
        val level = host.mc.level!!
        val sections = Array(level.sectionsCount) { LevelChunkSection() }
        // Stone from y 0 to 63 with top at y 64 in all 256 columns; i and 15 is x, i shr 4 is z,
        // and y shr 4 picks the section, so y 64 lands in section 4 at local y 0.
        for (y in 0..64) for (i in 0 until 256) sections[y shr 4].setBlockState(i and 15, y and 15, i shr 4, (if (y == 64) top else Blocks.STONE).defaultBlockState())
        // Every column reports y 65, the first free block above top.
        val heights = LongArray(256) { 65 }
        val count = level.lightEngine.maxLightSection - level.lightEngine.minLightSection
        // Sky light fades from 15 in the air above y 64 by x; a torch's block light at the corner.
        val sky = Array(count) { i -> if (i < 5) DataLayer(0) else DataLayer(15) }
        // Light index 5 holds y 64 to 79 here, so local y 1 to 15 are y 65 to 79; at x 9 this
        // gives 15 - 9 / 2 = 11, the sky value the first test reads.
        for (y in 1 until 16) for (i in 0 until 256) sky[5].set(i and 15, y, i shr 4, 15 - (i and 15) / 2)
        // Block light is sent only for index 5, level 14 at the chunk corner just above top, where
        // the torch check reads it.
        val block = Array<DataLayer?>(count) { null }.also { it[5] = DataLayer().apply { set(0, 1, 0, 14) } }
        host.mc.connection!!.handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket(x, z,
            ClientboundLevelChunkPacketData(sections, mapOf(Heightmap.Types.WORLD_SURFACE to heights), blockEntities.toList()),
            ClientboundLightUpdatePacketData(block, arrayOf(*sky))))
        host.ticks(1)
    }

    private fun forget(x: Int, z: Int) {
        host.mc.connection!!.handleForgetLevelChunk(ClientboundForgetLevelChunkPacket(ChunkPos(x, z)))
        host.ticks(1)
    }

    /**
     * false stops the lookup from creating a chunk, so an empty spot gives null.
     */
    private fun shown(x: Int, z: Int): LevelChunk? = host.mc.level!!.chunkSource.getChunk(x, z, ChunkStatus.FULL, false)

    /**
     * The chunk's corner column at the top layer.
     */
    private fun top(x: Int, z: Int) = shown(x, z)!!.getBlockState(BlockPos(x * 16, 64, z * 16)).block

    private fun light(layer: LightLayer, pos: BlockPos) = host.mc.level!!.lightEngine.getLayerListener(layer).getLightValue(pos)

    @Test
    fun aDroppedHubChunkStaysShownWithItsBlocksAndLightUntilTheServerSendsItAgain() {
        enter("Hub")
        send(2, 3, Blocks.GRASS_BLOCK)
        val above = BlockPos(2 * 16 + 9, 65, 3 * 16)
        val torch = BlockPos(2 * 16, 65, 3 * 16)
        assertEquals(11, light(LightLayer.SKY, above))
        // The dropped hub chunk becomes a FakeChunk that keeps the top block and both light
        // values.
        forget(2, 3)

        assertTrue(shown(2, 3) is FakeChunk)
        assertEquals(Blocks.GRASS_BLOCK, top(2, 3))
        assertEquals(11, light(LightLayer.SKY, above))
        assertEquals(14, light(LightLayer.BLOCK, torch))

        // A resend puts the real chunk back, and the next drop keeps the newer glowstone top
        // rather than the old grass.
        send(2, 3, Blocks.GLOWSTONE)
        assertFalse(shown(2, 3) is FakeChunk)
        forget(2, 3)
        assertEquals(Blocks.GLOWSTONE, top(2, 3))
    }

    @Test
    fun islandOnlyAndAboveServerOnlyLimitTheCacheAndOffTheHubOrSwitchedOffNothingIsKept() {
        enter("Hub")
        // Chunk -3 8 lies in a bay of the hub island.
        send(-3, 8, Blocks.GRASS_BLOCK)
        forget(-3, 8)
        // With island-only on, this off-island chunk is not kept.
        assertNull(shown(-3, 8))
        General.chunkCacheHubIslandOnly = false
        host.ticks(2)
        send(-3, 8, Blocks.GRASS_BLOCK)
        forget(-3, 8)
        assertTrue(shown(-3, 8) is FakeChunk)

        General.chunkCacheAboveServerOnly = true
        // With above-server-only on, the kept chunk hides at render distance 8 and comes back at 9
        // without a resend.
        host.mc.options.renderDistance().set(8)
        host.ticks(1)
        assertNull(shown(-3, 8))
        host.mc.options.renderDistance().set(9)
        host.ticks(2)
        assertTrue(shown(-3, 8) is FakeChunk)

        // Switching the cache off also empties the hub's stored chunks, not only what is shown.
        General.hubChunkCache = false
        host.ticks(1)
        assertNull(shown(-3, 8))
        assertTrue(HubChunkCache.cachedChunks("hub").isEmpty())
        General.hubChunkCache = true
        // Outside the hub nothing is kept and the cache reports itself inactive.
        enter("Dwarven Mines")
        send(1, 1, Blocks.STONE)
        forget(1, 1)
        assertNull(shown(1, 1))
        assertFalse(HubChunkCache.isActive())
    }

    @Test
    fun hubChunksShowAgainInTheNextHubLobbyUntilADisconnectAndBobbyPausesTheCacheWithOneNotice() {
        enter("Hub")
        send(1, 1, Blocks.DIRT)
        // A second hub lobby is a new world, yet the chunk sent in the first one shows as a
        // FakeChunk.
        enter("Hub")
        assertTrue(shown(1, 1) is FakeChunk)
        assertEquals(Blocks.DIRT, top(1, 1))

        host.mc.disconnect()
        assertTrue(HubChunkCache.cachedChunks("hub").isEmpty())

        Bobby.getInstance().enabled = true
        enter("Hub")
        // Two lobbies with Bobby on give one notice, not one per join.
        enter("Hub")
        assertFalse(HubChunkCache.isActive())
        assertEquals(1, host.chat.count { "Bobby is active, so the SBO Chunk Cache is paused" in it })
    }

    @Test
    fun aSnapshotRestoresTheChunksBlocksHeightsBlockEntitiesAndLight() {
        // The sign lies at 70, 65, -30, inside chunk 4, -2, which covers x 64 to 79 and z -32 to
        // -17.
        val sign = CompoundTag().apply { putString("id", "minecraft:sign"); putInt("x", 70); putInt("y", 65); putInt("z", -30) }
        send(4, -2, Blocks.OAK_LEAVES, sign)
        val real = shown(4, -2)!!
        val snapshot = ChunkSnapshot.capture(real)!!
        val copy = snapshot.createChunk(host.mc.level!!, 4, -2)!!

        for (y in 0 until 256) for (i in 0 until 256) {
            val pos = BlockPos(64 + (i and 15), y, -32 + (i shr 4))
            assertEquals(real.getBlockState(pos), copy.getBlockState(pos))
        }
        for (i in 0 until 256) assertEquals(65, copy.getHeight(Heightmap.Types.WORLD_SURFACE, i and 15, i shr 4))
        assertEquals(sign, copy.getBlockEntityNbtForSaving(BlockPos(70, 65, -30), host.mc.level!!.registryAccess()))
        val engine = host.mc.level!!.lightEngine
        for (i in snapshot.blockLight.indices) {
            val section = SectionPos.of(ChunkPos(4, -2), engine.minLightSection + i)
            for (j in 0 until 4096) {
                // j walks the 4096 cells of a section: x is the low 4 bits, z the next 4, y the
                // rest; shr and and apply left to right.
                val (x, y, z) = Triple(j and 15, j shr 8, j shr 4 and 15)
                // The engine may hold no block light layer for a section, read as 0, while the
                // snapshot has one for every section.
                assertEquals(engine.getLayerListener(LightLayer.BLOCK).getDataLayerData(section)?.get(x, y, z) ?: 0, snapshot.blockLight[i].get(x, y, z))
                assertEquals(engine.getLayerListener(LightLayer.SKY).getDataLayerData(section)!!.get(x, y, z), snapshot.skyLight[i]!!.get(x, y, z))
            }
        }
    }

    @Test
    fun aDevelopmentRunScansTheHubIslandAndWritesItsReport() {
        // The property is set only around init, and finally clears it even if init throws, so it
        // does not reach later tests.
        System.setProperty("fabric.development", "true")
        try {
            HubBoundsScan.init()
        } finally {
            System.clearProperty("fabric.development")
        }
        enter("Hub")
        send(1, 1, Blocks.GRASS_BLOCK)
        host.type("sbodebughubscan start")
        assertTrue(host.chat.last().contains("Hub scan started"))
        host.type("sbodebughubscan stop")
        val dir = host.mc.gameDirectory
        assertTrue(java.io.File(dir, "sbo_hubscan.png").isFile && java.io.File(dir, "sbo_hubscan.txt").isFile)
    }
}
