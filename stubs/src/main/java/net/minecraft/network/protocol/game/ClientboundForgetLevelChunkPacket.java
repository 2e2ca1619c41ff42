// Stand-in for the server's packet that drops a chunk from the client.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) {
}
