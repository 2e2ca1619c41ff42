// Stand-in for Minecraft's block tags.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/**
 * Holds only two tags.
 */
public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>("minecraft:leaves");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = new TagKey<>("minecraft:mineable/shovel");
}
