// Stand-in for the chunk part of the server's chunk packet: the sections (from the lowest), heightmaps and
// block entities' saved data.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

public record ClientboundLevelChunkPacketData(LevelChunkSection[] sections, Map<Heightmap.Types, long[]> heightmaps,
                                              List<CompoundTag> blockEntities) {
}
