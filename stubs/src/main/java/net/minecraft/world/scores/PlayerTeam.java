// Stand-in for a scoreboard team: the prefix and suffix drawn around its members' names.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class PlayerTeam {
    public final String name;
    private Component prefix = Component.literal("");
    private Component suffix = Component.literal("");

    public PlayerTeam(String name) {
        this.name = name;
    }

    public Component getPlayerPrefix() { return prefix; }
    public Component getPlayerSuffix() { return suffix; }
    public void setPlayerPrefix(Component prefix) { this.prefix = prefix; }
    public void setPlayerSuffix(Component suffix) { this.suffix = suffix; }
}
