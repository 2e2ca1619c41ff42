// Stand-in for Minecraft's chunk: a column of sections holding block states, its heightmaps and its block
// entities (kept as their saved data until asked for, as the client does with the server's).
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.ticks.LevelChunkTicks;
import org.jspecify.annotations.Nullable;

public class LevelChunk {
    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }

    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, UpgradeData.EMPTY, new LevelChunkTicks<>(), new LevelChunkTicks<>(), 0L, null, null, null);
    }

    /**
     * This stub uses only level, pos and sections, and drops upgradeData, both tick lists,
     * inhabitedTime, postLoad and blendingData, whereas Minecraft keeps them on the chunk.
     */
    public LevelChunk(Level level, ChunkPos pos, UpgradeData upgradeData, LevelChunkTicks<?> blockTicks, LevelChunkTicks<?> fluidTicks,
                      long inhabitedTime, @Nullable LevelChunkSection @Nullable [] sections, @Nullable PostLoadProcessor postLoad,
                      @Nullable BlendingData blendingData) {
        this.level = level;
        this.pos = pos;
        // Missing sections are air, as the game fills them.
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i] = sections != null && i < sections.length && sections[i] != null ? sections[i] : new LevelChunkSection();
        }
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public int getMinSectionY() { return level.getMinSectionY(); }
    public int getSectionYFromSectionIndex(int index) { return getMinSectionY() + index; }

    public BlockState getBlockState(BlockPos pos) {
        int index = (pos.getY() >> 4) - getMinSectionY();
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * This stub ignores the flags and updates no heightmap, light or block entity. It also returns
     * the old state even when it equals the new one, where Minecraft returns null.
     */
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int index = (pos.getY() >> 4) - getMinSectionY();
        if (index < 0 || index >= sections.length) return null;
        return sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() { return heightmaps.entrySet(); }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        heightmaps.computeIfAbsent(type, t -> new Heightmap()).setRawData(data);
    }

    /** One above the highest block of the column (the heightmap's value). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // This stub returns the heightmap value unchanged, whereas Minecraft's getHeight subtracts
        // one and so gives the top block's y.
        Heightmap map = heightmaps.get(type);
        return map == null ? level.getMinY() : map.getFirstAvailable(x & 15, z & 15);
    }

    /** Takes the server's sections, heightmaps and block entities. */
    public void replaceWithPacketData(ClientboundLevelChunkPacketData data) {
        for (int i = 0; i < sections.length; i++) {
            sections[i] = i < data.sections().length ? data.sections()[i].copy() : new LevelChunkSection();
        }
        heightmaps.clear();
        data.heightmaps().forEach(this::setHeightmap);
        clearAllBlockEntities();
        data.blockEntities().forEach(this::setBlockEntityNbt);
    }

    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), tag);
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> all = new HashSet<>(pendingBlockEntities.keySet());
        all.addAll(blockEntities.keySet());
        return all;
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        CompoundTag pending = pendingBlockEntities.remove(pos);
        if (pending != null) blockEntities.put(pos, new BlockEntity(pos, pending));
        return blockEntities.get(pos);
    }

    public @Nullable CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
        BlockEntity entity = getBlockEntity(pos);
        return entity == null ? null : entity.saveWithFullMetadata(registries);
    }

    public void clearAllBlockEntities() {
        blockEntities.clear();
        pendingBlockEntities.clear();
    }
}
