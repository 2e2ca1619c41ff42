// Stand-in for Minecraft's registry lookup, which block entities are saved with.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
