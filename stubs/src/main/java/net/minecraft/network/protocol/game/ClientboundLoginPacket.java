// Stand-in for Minecraft's login packet: the world joined and the player's name.
package net.minecraft.network.protocol.game;

public record ClientboundLoginPacket(String world, String playerName) {
}
