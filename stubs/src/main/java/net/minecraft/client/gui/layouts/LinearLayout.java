// Stand-in for Minecraft's linear layout: a row (or column) of elements, in the order added.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

public class LinearLayout implements LayoutElement {
    public final List<LayoutElement> children = new ArrayList<>();

    public static LinearLayout horizontal() {
        return new LinearLayout();
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }
}
