// Stand-in for Minecraft's blocks: the few a hub chunk is built of, each with how hard it is to break.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = new Block("air", 0);
    public static final Block STONE = new Block("stone", 1.5F);
    public static final Block DIRT = new Block("dirt", 0.5F, BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block GRASS_BLOCK = new Block("grass_block", 0.6F, BlockTags.MINEABLE_WITH_SHOVEL);
    public static final Block OAK_LEAVES = new Block("oak_leaves", 0.2F, BlockTags.LEAVES);
    public static final Block GLOWSTONE = new Block("glowstone", 0.3F);
}
