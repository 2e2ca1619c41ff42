// Stand-in for Minecraft's chat line wrapping: styled text cut into lines no wider than the width.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class ComponentRenderUtils {
    public static List<FormattedCharSequence> wrapComponents(FormattedText text, int width, Font font) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<FormattedCharSequence> line = new ArrayList<>();
        int[] used = {0};
        text.visit((style, part) -> {
            for (int i = 0; i < part.length(); i++) {
                String ch = String.valueOf(part.charAt(i));
                int w = font.width(ch);
                // Lines break at any character here, even mid-word, and a newline counts as a
                // plain character; the game's wrapping breaks at spaces where it can and at
                // newlines.
                if (used[0] + w > width && !line.isEmpty()) {
                    lines.add(join(List.copyOf(line)));
                    line.clear();
                    used[0] = 0;
                }
                line.add(FormattedCharSequence.forward(ch, style));
                used[0] += w;
            }
            return Optional.empty();
        }, Style.EMPTY);
        if (!line.isEmpty() || lines.isEmpty()) lines.add(join(List.copyOf(line)));
        return lines;
    }

    private static FormattedCharSequence join(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) if (!part.accept(sink)) return false;
            return true;
        };
    }
}
