// Stand-in for Minecraft's chunk section: the block states of a 16x16x16 cube (air until set).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states;
    private int nonEmptyBlockCount;

    public LevelChunkSection() {
        states = new BlockState[4096];
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    private LevelChunkSection(LevelChunkSection other) {
        states = other.states.clone();
        nonEmptyBlockCount = other.nonEmptyBlockCount;
    }

    public BlockState getBlockState(int x, int y, int z) { return states[y << 8 | z << 4 | x]; }

    /**
     * Only the non-air count is kept here, whereas Minecraft also counts ticking blocks and
     * fluids.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = y << 8 | z << 4 | x;
        BlockState old = states[i];
        states[i] = state;
        if (old.isAir() && !state.isAir()) nonEmptyBlockCount++;
        if (!old.isAir() && state.isAir()) nonEmptyBlockCount--;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    public LevelChunkSection copy() { return new LevelChunkSection(this); }
}
