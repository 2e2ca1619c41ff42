package net.selvotec.mod.utils.overlay;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

/**
 * An overlay line's §-text with its laid-out form and its width, worked out again only when the
 * text changes.
 */
public class CachedOverlayText {
    private String text;
    private FormattedCharSequence orderedText;
    private int width = -1;

    public CachedOverlayText(String text) {
        setText(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (text.equals(this.text)) return;
        this.text = text;
        this.orderedText = sink -> StringDecomposer.iterateFormatted(text, Style.EMPTY, sink);
        this.width = -1;
    }

    public FormattedCharSequence getOrderedText() {
        return orderedText;
    }

    public int width(Font font) {
        if (width < 0) width = font.width(orderedText);
        return width;
    }
}
