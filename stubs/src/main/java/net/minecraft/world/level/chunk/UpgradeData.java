// Stand-in for Minecraft's chunk upgrade data; client chunks carry none.
package net.minecraft.world.level.chunk;

public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}
