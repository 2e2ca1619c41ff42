// Stand-in for Minecraft's container slot packet.
package net.minecraft.network.protocol.game;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot) {
    public int getSlot() { return slot; }
    public int getContainerId() { return containerId; }
}
