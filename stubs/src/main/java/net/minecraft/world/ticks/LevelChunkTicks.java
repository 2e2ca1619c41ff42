// Stand-in for Minecraft's scheduled block ticks of a chunk; the client schedules none.
package net.minecraft.world.ticks;

public class LevelChunkTicks<T> {
}
