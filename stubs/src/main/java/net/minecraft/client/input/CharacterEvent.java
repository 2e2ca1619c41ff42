// Stand-in for Minecraft's typed character handed to screens.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
