// Stand-in for Minecraft's section position: a 16x16x16 cube of blocks, packed into a long as the game packs it
// (x 22 bits, z 22 bits, y 20 bits).
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunk, int sectionY) { return new SectionPos(chunk.x(), sectionY, chunk.z()); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    /** The section at y 0 of a chunk column: the key of the whole column. */
    public static long getZeroNode(int x, int z) { return asLong(x, 0, z); }

    public long asLong() { return asLong(x, y, z); }
}
