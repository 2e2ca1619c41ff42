// Stand-in for Minecraft's score reset packet (a null objective resets all of the owner's scores).
package net.minecraft.network.protocol.game;

public record ClientboundResetScorePacket(String owner, String objectiveName) {
}
