// Stand-in for Minecraft's font description: which font a style draws with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    FontDescription DEFAULT = new Resource(Identifier.fromNamespaceAndPath("minecraft", "default"));

    record Resource(Identifier id) implements FontDescription {
    }
}
