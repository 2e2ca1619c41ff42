// Stand-in for Minecraft's NBT value.
package net.minecraft.nbt;

public interface Tag {
}
