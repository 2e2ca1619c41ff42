// Stand-in for Minecraft's score packet.
package net.minecraft.network.protocol.game;

public record ClientboundSetScorePacket(String owner, String objectiveName, int score) {
}
