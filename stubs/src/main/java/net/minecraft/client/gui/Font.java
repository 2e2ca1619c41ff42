// Stand-in for Minecraft's font: a fixed width a character.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // Six pixels per character, unlike the game's per-glyph widths.
        return 6 * ChatFormatting.stripFormatting(text).length();
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
