// Stand-in for Minecraft's chunk generation steps; the client only has FULL chunks.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();
}
