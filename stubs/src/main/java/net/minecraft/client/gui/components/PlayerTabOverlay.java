// Stand-in for Minecraft's tab list overlay: shown while the player holds the tab key.
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
    private boolean visible;

    public void setVisible(boolean visible) { this.visible = visible; }
}
