// Stand-in for Minecraft's registries of a level.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
}
