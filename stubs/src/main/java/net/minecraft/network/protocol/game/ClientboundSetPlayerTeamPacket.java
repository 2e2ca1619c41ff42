// Stand-in for Minecraft's team packet: the team's prefix and suffix and the players joining it.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ClientboundSetPlayerTeamPacket(String name, Component prefix, Component suffix, List<String> players) {
}
