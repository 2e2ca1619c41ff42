// Stand-in for Minecraft's layout element: a widget or layout placed in a screen's layout.
package net.minecraft.client.gui.layouts;

public interface LayoutElement {
}
