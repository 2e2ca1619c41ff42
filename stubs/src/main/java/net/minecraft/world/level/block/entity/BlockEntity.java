// Stand-in for Minecraft's block entity (a sign, a chest...): its position and its saved data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class BlockEntity {
    private final BlockPos pos;
    private final CompoundTag data;

    public BlockEntity(BlockPos pos, CompoundTag data) {
        this.pos = pos;
        this.data = data.copy();
    }

    public BlockPos getBlockPos() { return pos; }
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) { return data.copy(); }
}
