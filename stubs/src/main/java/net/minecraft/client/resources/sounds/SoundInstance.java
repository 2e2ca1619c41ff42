// Stand-in for a sound about to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * Minecraft's also has source and looping getters.
 */
public interface SoundInstance {
    Identifier getIdentifier();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();

    static RandomSource createUnseededRandom() {
        return new RandomSource();
    }

    enum Attenuation { NONE, LINEAR }
}
