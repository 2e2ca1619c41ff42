// Stand-in for a sound with its values fixed when made.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier identifier;
    private final float volume;
    private final float pitch;
    private final double x;
    private final double y;
    private final double z;

    /**
     * Source, random, looping, delay, attenuation and relative are dropped here; Minecraft's
     * instance keeps them.
     */
    public SimpleSoundInstance(Identifier identifier, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.identifier = identifier;
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Identifier getIdentifier() { return identifier; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
