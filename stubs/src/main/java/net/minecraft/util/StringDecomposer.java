// Stand-in for Minecraft's text walker: legacy § codes change the style of the characters after them.
package net.minecraft.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

public final class StringDecomposer {
    private StringDecomposer() {}

    public static boolean iterateFormatted(String text, Style base, FormattedCharSink sink) {
        Style style = base;
        int i = 0;
        while (i < text.length()) {
            // A § as the very last character is passed to the sink here; the game drops it.
            if (text.charAt(i) == ChatFormatting.PREFIX_CODE && i + 1 < text.length()) {
                ChatFormatting format = ChatFormatting.getByCode(text.charAt(i + 1));
                if (format != null) style = format == ChatFormatting.RESET ? base : style.applyLegacyFormat(format);
                i += 2;
                continue;
            }
            int codePoint = text.codePointAt(i);
            if (!sink.accept(i, style, codePoint)) return false;
            i += Character.charCount(codePoint);
        }
        return true;
    }
}
