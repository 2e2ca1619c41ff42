// Stand-in for Minecraft's dimension type: its height range and whether the sky lights it.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasSkyLight) {
    /** Hypixel's SkyBlock worlds: y 0 to 255 under the sky. */
    public static final DimensionType OVERWORLD = new DimensionType(0, 256, true);
}
