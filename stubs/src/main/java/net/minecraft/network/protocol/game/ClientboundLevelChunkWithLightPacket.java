// Stand-in for the server's packet that sends a chunk with its light.
package net.minecraft.network.protocol.game;

public record ClientboundLevelChunkWithLightPacket(int x, int z, ClientboundLevelChunkPacketData chunkData,
                                                   ClientboundLightUpdatePacketData lightData) {
}
