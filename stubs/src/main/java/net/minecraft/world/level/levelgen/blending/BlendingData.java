// Stand-in for Minecraft's world-generation blending data; client chunks have none.
package net.minecraft.world.level.levelgen.blending;

public final class BlendingData {
}
