// Stand-in for a sound about to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
}
