// Stand-in for Minecraft's objective packet (an objective added, with its title).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

public record ClientboundSetObjectivePacket(String objectiveName, Component displayName) {
}
