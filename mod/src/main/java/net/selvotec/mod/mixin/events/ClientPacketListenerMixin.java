/*
 * Hooks ClientPacketListener so that outgoing chat and commands, and selected incoming packets,
 * reach the mod's own code. Some hooks turn a packet into an event on the shared SBOEvent bus.
 * Tab-list and scoreboard packets only call markDirty or markLinesDirty on the TabList and
 * ScoreBoard singletons, and those classes handle the rest. Outgoing hooks run at HEAD, before the
 * vanilla method body. Incoming hooks run at TAIL or RETURN, after the vanilla handler has applied
 * the packet, so listeners see the updated client state.
 */
package net.selvotec.mod.mixin.events;

import java.util.EnumSet;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.selvotec.mod.utils.events.SBOEvent;
import net.selvotec.mod.utils.events.impl.game.InventorySlotUpdateEvent;
import net.selvotec.mod.utils.events.impl.game.SentCommandEvent;
import net.selvotec.mod.utils.events.impl.game.SentMessageEvent;
import net.selvotec.mod.utils.events.impl.packets.LoginReceiveEvent;
import net.selvotec.mod.utils.events.impl.packets.ParticleReceiveEvent;
import net.selvotec.mod.utils.events.impl.packets.SetTimeReceiveEvent;
import net.selvotec.mod.utils.game.ScoreBoard;
import net.selvotec.mod.utils.game.TabList;

import org.jspecify.annotations.NonNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
final class ClientPacketListenerMixin {

    /**
     * Runs before vanilla sends the message; the event carries no text, so listeners learn only
     * that a chat message went out.
     */
    @Inject(method = "sendChat", at = @At("HEAD"))
    private void sbo$onSendMessage(final @NonNull String content, final @NonNull CallbackInfo ci) {
        SBOEvent.INSTANCE.emit(new SentMessageEvent());
    }

    /**
     * Unlike the chat hook, this one passes the command string on to listeners, and it is emitted
     * before vanilla sends it.
     */
    @Inject(method = "sendCommand", at = @At("HEAD"))
    private void sbo$onSendCommand(final @NonNull String command, final @NonNull CallbackInfo ci) {
        SBOEvent.INSTANCE.emit(new SentCommandEvent(command));
    }

    /**
     * At TAIL the vanilla handler has already processed the slot packet, so listeners get the
     * packet after the client has applied it.
     */
    @Inject(method = "handleContainerSetSlot", at = @At("TAIL"))
    private void sbo$onSlotUpdate(final @NonNull ClientboundContainerSetSlotPacket packet, final @NonNull CallbackInfo ci) {
        SBOEvent.INSTANCE.emit(new InventorySlotUpdateEvent(packet));
    }

    @Inject(method = "handlePlayerInfoUpdate", at = @At("TAIL"))
    private void sbo$onPlayerInfoUpdate(final @NonNull ClientboundPlayerInfoUpdatePacket packet, final @NonNull CallbackInfo ci) {
        // Only the ADD_PLAYER and UPDATE_DISPLAY_NAME actions mark the tab list. For example, a
        // packet whose action set holds just UPDATE_LATENCY falls through without any call.
        final EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions = packet.actions();
        if (actions.contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER) ||
            actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME)) {
            TabList.INSTANCE.markDirty();
        }
    }

    @Inject(method = "handlePlayerInfoRemove", at = @At("TAIL"))
    private void sbo$onPlayerInfoRemove(final @NonNull ClientboundPlayerInfoRemovePacket packet, final @NonNull CallbackInfo ci) {
        // Any removal packet marks the tab list, with no check of which entries were removed.
        TabList.INSTANCE.markDirty();
    }

    @Inject(method = "handleSetPlayerTeamPacket", at = @At("TAIL"))
    private void sbo$onSetPlayerTeam(final @NonNull ClientboundSetPlayerTeamPacket packet, final @NonNull CallbackInfo ci) {
        // Team, score and score-reset packets call only markLinesDirty, while the two objective
        // packets below call the broader markDirty.
        ScoreBoard.INSTANCE.markLinesDirty();
    }

    @Inject(method = "handleSetScore", at = @At("TAIL"))
    private void sbo$onSetScore(final @NonNull ClientboundSetScorePacket packet, final @NonNull CallbackInfo ci) {
        ScoreBoard.INSTANCE.markLinesDirty();
    }

    @Inject(method = "handleResetScore", at = @At("TAIL"))
    private void sbo$onResetScore(final @NonNull ClientboundResetScorePacket packet, final @NonNull CallbackInfo ci) {
        ScoreBoard.INSTANCE.markLinesDirty();
    }

    @Inject(method = "handleAddObjective", at = @At("TAIL"))
    private void sbo$onAddObjective(final @NonNull ClientboundSetObjectivePacket packet, final @NonNull CallbackInfo ci) {
        ScoreBoard.INSTANCE.markDirty();
    }

    @Inject(method = "handleSetDisplayObjective", at = @At("TAIL"))
    private void sbo$onSetDisplayObjective(final @NonNull ClientboundSetDisplayObjectivePacket packet, final @NonNull CallbackInfo ci) {
        ScoreBoard.INSTANCE.markDirty();
    }

    /**
     * A RETURN injection fires before every return in the vanilla method, so early-returning paths
     * still emit the event.
     */
    @Inject(method = "handleParticleEvent", at = @At("RETURN"))
    private void sbo$onParticleEvent(final @NonNull ClientboundLevelParticlesPacket packet, final @NonNull CallbackInfo ci) {
        SBOEvent.INSTANCE.emit(new ParticleReceiveEvent(packet));
    }

    @Inject(method = "handleSetTime", at = @At("RETURN"))
    private void sbo$onSetTime(final @NonNull ClientboundSetTimePacket packet, final @NonNull CallbackInfo ci) {
        SBOEvent.INSTANCE.emit(new SetTimeReceiveEvent(packet));
    }

    /**
     * Emits once vanilla login handling has returned, and hands the raw packet to listeners that
     * need its fields.
     */
    @Inject(method = "handleLogin", at = @At("RETURN"))
    private void sbo$onLogin(final @NonNull ClientboundLoginPacket packet, final @NonNull CallbackInfo ci) {
        SBOEvent.INSTANCE.emit(new LoginReceiveEvent(packet));
    }
}
