// Stand-in for the sound categories, each with its own volume slider in the game.
package net.minecraft.sounds;

public enum SoundSource { MASTER }
