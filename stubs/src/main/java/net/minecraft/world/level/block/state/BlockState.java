// Stand-in for Minecraft's block state: the block it is a state of, its hardness and its shape (a whole block, none for air).
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(TagKey<Block> tag) { return block.isIn(tag); }
    public boolean isAir() { return block == Blocks.AIR; }
    public float getDestroySpeed(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return block.defaultDestroyTime(); }
    public net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return isAir() ? net.minecraft.world.phys.shapes.Shapes.empty() : net.minecraft.world.phys.shapes.Shapes.block();
    }

    @Override public String toString() { return block.toString(); }
}
