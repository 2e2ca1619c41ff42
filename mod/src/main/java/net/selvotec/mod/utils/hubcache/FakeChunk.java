/*
 * Builds a client chunk from ready-made sections that no block write can change. It passes empty
 * upgrade data, fresh tick lists and zero inhabited time.
 */
package net.selvotec.mod.utils.hubcache;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.ticks.LevelChunkTicks;

import org.jspecify.annotations.Nullable;

public final class FakeChunk extends LevelChunk {
    public FakeChunk(Level level, ChunkPos pos, @Nullable LevelChunkSection[] sections) {
        // The sections array goes straight to LevelChunk, and entries may be null.
        super(level, pos, UpgradeData.EMPTY, new LevelChunkTicks<>(), new LevelChunkTicks<>(), 0L, sections, null, null);
    }

    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Returning null tells callers nothing changed, so the passed sections keep their
        // contents.
        return null;
    }
}
