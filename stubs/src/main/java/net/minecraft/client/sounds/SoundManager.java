// Stand-in for Minecraft's sound manager: keeps each sound it is asked to play, as "id volume pitch at x y z".
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public final List<String> played = Collections.synchronizedList(new ArrayList<>());
    /** Told of each sound played (the example prints them). */
    public Consumer<String> onPlay = s -> {};

    public void play(SoundInstance sound) {
        String line = sound.getIdentifier() + " " + sound.getVolume() + " " + sound.getPitch() + " at " + sound.getX() + " " + sound.getY() + " " + sound.getZ();
        played.add(line);
        onPlay.accept(line);
    }
}
