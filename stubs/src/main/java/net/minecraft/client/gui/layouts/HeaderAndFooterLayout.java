// Stand-in for Minecraft's header-and-footer screen layout: the elements put in its footer.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

public class HeaderAndFooterLayout implements LayoutElement {
    public final List<LayoutElement> footer = new ArrayList<>();

    public <T extends LayoutElement> T addToFooter(T element) {
        footer.add(element);
        return element;
    }
}
