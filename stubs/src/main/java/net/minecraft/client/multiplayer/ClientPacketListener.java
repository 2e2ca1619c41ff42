// Stand-in for the client's connection: packets the host hands in, and what the client sends back.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private ClientLevel level;
    /** Chat lines and commands (with their slash) sent to the server, in order. */
    public final List<String> sent = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void sendChat(String message) {
        sent.add(message);
    }

    public void sendCommand(String command) {
        if (ClientCommandInternals.executeCommand(command)) return;
        sent.add("/" + command);
    }

    public void handleLogin(ClientboundLoginPacket packet) {
        level = new ClientLevel(packet.world());
        minecraft.player = new LocalPlayer(level, this, packet.playerName());
        ClientCommandInternals.buildDispatcher();
        minecraft.setLevel(level);
    }

    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(packet.content(), packet.overlay())) return;
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(packet.content(), packet.overlay());
        if (packet.overlay()) minecraft.gui.setOverlayMessage(packet.content(), false);
        else minecraft.gui.getChat().addMessage(packet.content());
    }

    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
    }

    public void handleSetTime(ClientboundSetTimePacket packet) {
    }

    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
    }
}
