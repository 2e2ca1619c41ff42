// Stand-in for the client's level: a named world on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final String name;
    private final Scoreboard scoreboard = new Scoreboard();

    public ClientLevel(String name) {
        this.name = name;
    }

    public String name() { return name; }

    public Scoreboard getScoreboard() { return scoreboard; }

    @Override
    public String toString() { return "ClientLevel[" + name + "]"; }
}
