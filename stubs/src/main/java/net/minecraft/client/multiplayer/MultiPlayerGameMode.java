// Stand-in for the client's game mode: what the player does goes to the server through it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;

public class MultiPlayerGameMode {
    public void dropItem(LocalPlayer player, boolean fullStack) {
        player.connection.sent.add(fullStack ? "<drop stack>" : "<drop item>");
    }
}
