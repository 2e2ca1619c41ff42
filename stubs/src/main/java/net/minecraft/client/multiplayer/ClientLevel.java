// Stand-in for the client's level: a named world on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final String name;

    public ClientLevel(String name) {
        this.name = name;
    }

    public String name() { return name; }

    @Override
    public String toString() { return "ClientLevel[" + name + "]"; }
}
