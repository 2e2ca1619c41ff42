// Stand-in for Minecraft's mouse click.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public boolean hasShiftDown() {
        return (buttonInfo.modifiers() & 1) != 0;
    }

    public int button() {
        return buttonInfo.button();
    }
}
