// Stand-in for Minecraft's text colour: an RGB value, named when it is one of the legacy colours.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jspecify.annotations.Nullable;

public final class TextColor {
    private final int value;
    private final @Nullable String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value;
        this.name = name;
    }

    /** Null for a format that is no colour (bold, reset...). */
    public static @Nullable TextColor fromLegacyFormat(ChatFormatting formatting) {
        if (!formatting.isColor()) return null;
        return new TextColor(formatting.getColor(), formatting.getName());
    }

    public static TextColor fromRgb(int rgb) {
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.isColor() && f.getColor() == (rgb & 0xFFFFFF)) return fromLegacyFormat(f);
        }
        return new TextColor(rgb & 0xFFFFFF, null);
    }

    public int getValue() { return value; }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }

    @Override
    public int hashCode() { return value; }
}
