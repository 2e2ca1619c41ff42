// Stand-in for Minecraft's tab list overlay: shown while the player holds the tab key.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    private boolean visible;

    /** The name a tab list line shows: the server's display name, else the player's name. */
    public Component getNameForDisplay(PlayerInfo info) {
        return info.getTabListDisplayName() != null ? info.getTabListDisplayName() : Component.literal(info.name);
    }

    public void setVisible(boolean visible) { this.visible = visible; }
}
