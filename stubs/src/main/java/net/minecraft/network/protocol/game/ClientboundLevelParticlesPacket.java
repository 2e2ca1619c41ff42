// Stand-in for Minecraft's particle packet.
package net.minecraft.network.protocol.game;

public record ClientboundLevelParticlesPacket(String particle, double x, double y, double z, float xDist, float yDist, float zDist,
                                              float maxSpeed, int count) {
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getCount() { return count; }
}
