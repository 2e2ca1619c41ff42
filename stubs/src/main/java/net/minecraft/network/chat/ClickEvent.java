// Stand-in for Minecraft's click events on chat text.
package net.minecraft.network.chat;

import java.net.URI;

public sealed interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }

    record OpenUrl(URI uri) implements ClickEvent {
    }
}
