// Stand-in for the client's game mode: what the player does goes to the server through it.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    public void dropItem(LocalPlayer player, boolean fullStack) {
        player.connection.sent.add(fullStack ? "<drop stack>" : "<drop item>");
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        ((LocalPlayer) player).connection.sent.add("<click container " + containerId + " slot " + slot + " button " + button + " " + input + ">");
    }
}
