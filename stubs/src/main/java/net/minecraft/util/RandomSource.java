// Stand-in for the game's source of random numbers; the stand-in sounds draw none.
package net.minecraft.util;

public final class RandomSource {
}
