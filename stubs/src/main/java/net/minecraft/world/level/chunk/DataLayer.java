// Stand-in for Minecraft's light data of one section: 4096 nibbles (0-15), or one value for the whole
// section until a position is set.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import org.jspecify.annotations.Nullable;

public class DataLayer {
    public static final int SIZE = 2048;
    private byte @Nullable [] data;
    private final int defaultValue;

    public DataLayer() { this(0); }

    public DataLayer(int defaultValue) { this.defaultValue = defaultValue; }

    public DataLayer(byte[] data) {
        this.data = data;
        this.defaultValue = 0;
    }

    private static int index(int x, int y, int z) { return y << 8 | z << 4 | x; }

    public int get(int x, int y, int z) {
        if (data == null) return defaultValue;
        int i = index(x, y, z);
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        byte[] bytes = getData();
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        bytes[i >> 1] = (byte) (bytes[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    /** The bytes, made out of the one value when there are none yet. */
    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
            if (defaultValue != 0) Arrays.fill(data, (byte) (defaultValue | defaultValue << 4));
        }
        return data;
    }

    public boolean isDefinitelyHomogenous() { return data == null; }

    public boolean isDefinitelyFilledWith(int value) { return data == null && defaultValue == value; }

    public DataLayer copy() { return data == null ? new DataLayer(defaultValue) : new DataLayer(data.clone()); }
}
