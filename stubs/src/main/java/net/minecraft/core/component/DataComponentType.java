// Stand-in for Minecraft's data component type: the key of one kind of item data.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
