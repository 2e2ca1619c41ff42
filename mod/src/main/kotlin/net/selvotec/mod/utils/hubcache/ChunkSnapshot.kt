/*
 * Records a loaded client chunk's non-air block sections, light layers, heightmaps and
 * block-entity NBT so that a FakeChunk can be rebuilt from it later. capture returns null while
 * lighting is not on for the column. createChunk returns null once the level's section layout no
 * longer matches. Light layers pass through compact, so all-0 and all-15 layers become the shared
 * DARK and LIT instances. Sky sections with no data are filled from the nearest known section
 * above them.
 */
package net.selvotec.mod.utils.hubcache

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.chunk.DataLayer
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.levelgen.Heightmap

class ChunkSnapshot private constructor(
    private val minSectionY: Int,
    private val sections: Array<LevelChunkSection?>,
    val minLightSection: Int,
    val blockLight: Array<DataLayer>,
    val skyLight: Array<DataLayer?>,
    private val heightmaps: Map<Heightmap.Types, LongArray>,
    private val blockEntities: List<CompoundTag>,
) {
    fun createChunk(level: ClientLevel, chunkX: Int, chunkZ: Int): FakeChunk? {
        // The section array is indexed by the level's section index, so a different count or
        // minimum section would put every section at the wrong height.
        if (level.sectionsCount != sections.size || level.minSectionY != minSectionY) return null
        // Each fake chunk gets its own array, so changes to it leave the snapshot's array
        // untouched.
        val chunk = FakeChunk(level, ChunkPos(chunkX, chunkZ), sections.copyOf())
        heightmaps.forEach { (type, data) ->
            chunk.setHeightmap(type, data)
        }
        for (nbt in blockEntities) {
            chunk.setBlockEntityNbt(nbt)
        }
        // Each stored position is looked up once and the result is ignored, so any work
        // getBlockEntity does on first access happens here.
        for (pos in chunk.blockEntitiesPos) {
            chunk.getBlockEntity(pos)
        }
        return chunk
    }

    companion object {
        /**
         * Both layers are compared by identity in floodDown, so they must stay single shared
         * instances.
         */
        private val DARK = DataLayer(0)
        private val LIT = DataLayer(15)

        fun capture(chunk: LevelChunk): ChunkSnapshot? {
            val level = chunk.level
            val chunkPos = chunk.pos
            val lightEngine = level.lightEngine
            if (!lightEngine.lightOnInColumn(SectionPos.getZeroNode(chunkPos.x(), chunkPos.z()))) return null

            val sections = Array<LevelChunkSection?>(chunk.sections.size) { null }
            for (i in chunk.sections.indices) {
                val section = chunk.sections[i]
                // All-air sections stay null in the stored array.
                if (!section.hasOnlyAir()) sections[i] = section.copy()
            }

            val minLightSection = lightEngine.minLightSection
            // The light range comes from the light engine, not from the chunk's block sections.
            val lightSectionCount = lightEngine.maxLightSection - minLightSection
            val blockListener = lightEngine.getLayerListener(LightLayer.BLOCK)
            val skyListener = lightEngine.getLayerListener(LightLayer.SKY)
            // Block light sections with no data become DARK.
            val blockLight = Array(lightSectionCount) { i ->
                compact(blockListener.getDataLayerData(SectionPos.of(chunkPos, minLightSection + i))) ?: DARK
            }
            // Sky light entries can stay null here; fillSkyLight replaces them afterwards.
            val skyLight = Array(lightSectionCount) { i ->
                compact(skyListener.getDataLayerData(SectionPos.of(chunkPos, minLightSection + i)))
            }

            val heightmaps = HashMap<Heightmap.Types, LongArray>()
            chunk.heightmaps.forEach { (type, map) ->
                heightmaps[type] = map.rawData.copyOf()
            }
            val registries = level.registryAccess()
            val blockEntities = chunk.blockEntitiesPos.mapNotNull { pos ->
                chunk.getBlockEntityNbtForSaving(pos, registries)
            }

            return ChunkSnapshot(
                chunk.minSectionY,
                sections,
                minLightSection,
                blockLight,
                fillSkyLight(skyLight),
                heightmaps,
                blockEntities,
            )
        }

        // Replaces uniform layers with shared instances; otherwise returns a copy.
        private fun compact(layer: DataLayer?): DataLayer? {
            // A null input stays null, so each caller picks its own default.
            if (layer == null) return null
            if (layer.isDefinitelyFilledWith(0)) return DARK
            if (layer.isDefinitelyFilledWith(15)) return LIT
            if (layer.isDefinitelyHomogenous()) return layer.copy()
            val data = layer.data
            val first = data[0]
            // Each byte packs two 4-bit values, so the layer is uniform only when both nibbles
            // match and every byte equals the first. For example, all bytes 0x77 give
            // DataLayer(7).
            if (first.toInt() and 0x0f == first.toInt() shr 4 and 0x0f && data.all { it == first }) {
                return when (val value = first.toInt() and 0x0f) {
                    0 -> DARK
                    15 -> LIT
                    else -> DataLayer(value)
                }
            }
            return layer.copy()
        }

        // Fills missing sky light sections top-down from the nearest section above them.
        private fun fillSkyLight(skyLight: Array<DataLayer?>): Array<DataLayer?> {
            // Starts at LIT, so missing sections at the top of the column count as fully sky-lit.
            var fill: DataLayer = LIT
            // Walks from the top down and writes into the array itself. For [null, B, null], index
            // 2 gets LIT, B sets the fill, and index 0 gets B's bottom slice repeated.
            for (i in skyLight.indices.reversed()) {
                val layer = skyLight[i]
                if (layer != null) {
                    fill = floodDown(layer)
                } else {
                    skyLight[i] = fill
                }
            }
            return skyLight
        }

        // Repeats the bottom slice of the given layer through a whole section.
        private fun floodDown(above: DataLayer): DataLayer {
            if (above === DARK || above === LIT || above.isDefinitelyHomogenous()) return above
            val aboveData = above.data
            // A layer holds 16 slices of 128 bytes each, and the first 128 bytes are the lowest
            // slice.
            val data = ByteArray(2048)
            for (y in 0..<16) {
                aboveData.copyInto(data, y * 128, 0, 128)
            }
            // Compacting again lets a flooded layer collapse to DARK or LIT.
            return compact(DataLayer(data)) ?: DARK
        }
    }
}
