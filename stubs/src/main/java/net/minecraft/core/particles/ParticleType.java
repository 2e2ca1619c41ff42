// Stand-in for Minecraft's particle type (a simple one is its own options), known by its registry name.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> implements ParticleOptions {
    public final String name;

    public ParticleType(String name) { this.name = name; }

    @Override public ParticleType<?> getType() { return this; }

    @Override public String toString() { return "minecraft:" + name; }
}
