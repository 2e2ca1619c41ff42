// Stand-in for brigadier's suggestion.
package com.mojang.brigadier.suggestion;

/**
 * Brigadier's Suggestion also holds a range and tooltip.
 */
public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }

    public String getText() { return text; }
}
