// Stand-in for Minecraft's tag key: a named group of blocks.
package net.minecraft.tags;

public record TagKey<T>(String location) {
}
