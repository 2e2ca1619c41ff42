// Stand-in for the game's source of random numbers.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random;

    public RandomSource(Random random) {
        this.random = random;
    }
}
