// Stand-in for the client's connection: packets the host hands in, and what the client sends back.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private ClientLevel level;
    /** Chat lines and commands (with their slash) sent to the server, in order. */
    public final List<String> sent = new ArrayList<>();
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void sendChat(String message) {
        // Only recorded in sent here; Minecraft's client sends a chat packet to the server.
        sent.add(message);
    }

    public void sendCommand(String command) {
        if (ClientCommandInternals.executeCommand(command)) return;
        sent.add("/" + command);
    }

    public void handleLogin(ClientboundLoginPacket packet) {
        level = new ClientLevel(packet.world());
        // A login starts a new world: the last one's tab list is gone.
        playerInfo.clear();
        minecraft.player = new LocalPlayer(level, this, packet.playerName());
        // The player's entity has the signed-in profile's id, as the server gives it.
        minecraft.player.setUUID(minecraft.getUser().getProfileId());
        ClientCommandInternals.buildDispatcher();
        minecraft.setLevel(level);
    }

    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(packet.content(), packet.overlay())) return;
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(packet.content(), packet.overlay());
        if (packet.overlay()) minecraft.gui.setOverlayMessage(packet.content(), false);
        else minecraft.gui.getChat().addMessage(packet.content());
    }

    /**
     * Empty here, so no particles appear; Minecraft's client spawns the particles the packet
     * names.
     */
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
    }

    /** The tab list, in the order the server listed it. */
    public Collection<PlayerInfo> getListedOnlinePlayers() { return playerInfo.values(); }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }

    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries()) {
            if (packet.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER)) {
                // An added player counts as listed here; Minecraft's client lists a player only
                // once a packet marks them listed.
                playerInfo.put(entry.profileId(), new PlayerInfo(entry.profileId(), entry.name()));
            }
            PlayerInfo info = playerInfo.get(entry.profileId());
            if (info != null && packet.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME)) {
                info.setTabListDisplayName(entry.displayName());
            }
        }
    }

    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        packet.profileIds().forEach(playerInfo::remove);
    }

    public void handleAddObjective(ClientboundSetObjectivePacket packet) {
        level.getScoreboard().addObjective(new Objective(packet.objectiveName(), packet.displayName()));
    }

    public void handleSetDisplayObjective(ClientboundSetDisplayObjectivePacket packet) {
        level.getScoreboard().setDisplayObjective(packet.slot(), level.getScoreboard().getObjective(packet.objectiveName()));
    }

    public void handleSetPlayerTeamPacket(ClientboundSetPlayerTeamPacket packet) {
        // Each packet here adds the team and its players; Minecraft's packet carries a method,
        // such as remove or leave, that picks what it does.
        PlayerTeam team = level.getScoreboard().addPlayerTeam(packet.name());
        team.setPlayerPrefix(packet.prefix());
        team.setPlayerSuffix(packet.suffix());
        packet.players().forEach(player -> level.getScoreboard().addPlayerToTeam(player, team));
    }

    public void handleSetScore(ClientboundSetScorePacket packet) {
        level.getScoreboard().setScore(packet.owner(), packet.objectiveName(), packet.score());
    }

    public void handleResetScore(ClientboundResetScorePacket packet) {
        level.getScoreboard().resetScore(packet.owner(), packet.objectiveName());
    }

    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        int x = packet.x();
        int z = packet.z();
        level.getChunkSource().replaceWithPacketData(x, z, packet.chunkData());
        ClientboundLightUpdatePacketData light = packet.lightData();
        level.queueLightUpdate(() -> {
            LevelLightEngine engine = level.getLightEngine();
            ChunkPos pos = new ChunkPos(x, z);
            for (int i = 0; i < light.blockLight().length; i++) {
                engine.queueSectionData(LightLayer.BLOCK, SectionPos.of(pos, engine.getMinLightSection() + i), light.blockLight()[i]);
                engine.queueSectionData(LightLayer.SKY, SectionPos.of(pos, engine.getMinLightSection() + i), light.skyLight()[i]);
            }
            if (level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) != null) engine.setLightEnabled(pos, true);
        });
    }

    public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
        ChunkPos pos = packet.pos();
        level.getChunkSource().drop(pos);
        level.queueLightUpdate(() -> {
            LevelLightEngine engine = level.getLightEngine();
            for (int y = engine.getMinLightSection(); y < engine.getMaxLightSection(); y++) {
                engine.queueSectionData(LightLayer.BLOCK, SectionPos.of(pos, y), null);
                engine.queueSectionData(LightLayer.SKY, SectionPos.of(pos, y), null);
            }
        });
    }

    /**
     * Empty here; Minecraft's client sets the level's time from it.
     */
    public void handleSetTime(ClientboundSetTimePacket packet) {
    }

    /**
     * Empty here; Minecraft's client puts the item into the named slot of the menu or inventory.
     */
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
    }
}
