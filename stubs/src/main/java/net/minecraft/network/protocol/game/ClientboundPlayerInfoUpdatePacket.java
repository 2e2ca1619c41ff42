// Stand-in for Minecraft's tab list update packet: which fields it carries, for which players.
package net.minecraft.network.protocol.game;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;

public record ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
    public enum Action { ADD_PLAYER, UPDATE_DISPLAY_NAME }

    public record Entry(UUID profileId, String name, Component displayName) { }
}
