// Stand-in for Minecraft's packet showing an objective in a display slot.
package net.minecraft.network.protocol.game;

import net.minecraft.world.scores.DisplaySlot;

public record ClientboundSetDisplayObjectivePacket(DisplaySlot slot, String objectiveName) {
}
