// Stand-in for Minecraft's particle packet.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

public record ClientboundLevelParticlesPacket(String particle, double x, double y, double z, float xDist, float yDist, float zDist,
                                              float maxSpeed, int count) {
    /**
     * Minecraft's holds options; this looks the name up each call.
     */
    public ParticleOptions getParticle() { return ParticleTypes.byName(particle); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getMaxSpeed() { return maxSpeed; }
    public int getCount() { return count; }
}
