// Stand-in for Minecraft's font manager: it applies the loaded fonts at start and when options change.
package net.minecraft.client.gui.font;

public class FontManager {
    public int generation;

    /** The font set is replaced after a resource reload. */
    public void apply() { generation++; }

    /** Font options (such as forcing the Unicode font) changed. */
    public void updateOptions() { generation++; }
}
