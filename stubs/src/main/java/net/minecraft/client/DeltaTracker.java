// Stand-in for Minecraft's frame timing handed to the HUD draw.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = realtime -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean realtime);
}
