// Stand-in for Minecraft's heightmap: for each of the 256 columns of a chunk, one above its highest block
// (the game packs these bits; here each column has its own long).
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING }

    private final long[] data = new long[256];

    public long[] getRawData() { return data; }

    public void setRawData(long[] values) { System.arraycopy(values, 0, data, 0, data.length); }

    public int getFirstAvailable(int x, int z) { return (int) data[z << 4 | x]; }
}
