// Stand-in for Minecraft's block: its id, how hard it is to break, its tags and its one state.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final float destroySpeed;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState = new BlockState(this);

    @SafeVarargs
    public Block(String id, float destroySpeed, TagKey<Block>... tags) {
        this.id = id;
        this.destroySpeed = destroySpeed;
        this.tags = Set.of(tags);
    }

    public BlockState defaultBlockState() { return defaultState; }
    public float defaultDestroyTime() { return destroySpeed; }
    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag); }

    @Override public String toString() { return "Block{minecraft:" + id + "}"; }
}
