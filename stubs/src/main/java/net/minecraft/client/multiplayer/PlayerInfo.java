// Stand-in for a tab list entry: the player and the name shown in the list.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public class PlayerInfo {
    public final UUID id;
    public final String name;
    private Component tabListDisplayName;

    public PlayerInfo(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public com.mojang.authlib.GameProfile getProfile() { return new com.mojang.authlib.GameProfile(id, name); }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public void setTabListDisplayName(Component name) { tabListDisplayName = name; }
}
