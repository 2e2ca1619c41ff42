// Stand-in for Minecraft's blocks: the few a hub chunk is built of.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block DIRT = new Block("dirt");
    public static final Block GRASS_BLOCK = new Block("grass_block");
    public static final Block OAK_LEAVES = new Block("oak_leaves", BlockTags.LEAVES);
    public static final Block GLOWSTONE = new Block("glowstone");
}
