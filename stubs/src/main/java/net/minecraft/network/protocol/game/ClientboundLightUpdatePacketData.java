// Stand-in for the light part of the server's chunk packet: block and sky light of each light section, from
// the lowest (null: none).
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.chunk.DataLayer;

public record ClientboundLightUpdatePacketData(DataLayer[] blockLight, DataLayer[] skyLight) {
}
