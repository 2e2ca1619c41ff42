// Stand-in for Skysoft's Better Tab (another mod, not to be had here), the target of the compat mixin
// SkysoftBetterTabRowMixin: a tab row per listed player, built from the player's name. Nothing is drawn:
// the command /bettertab prints each row's text, as the tab would show it.
package com.skysoft.features.misc.bettertab;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class BetterTabRow implements ClientModInitializer {
    private final String playerName;

    public BetterTabRow() {
        this(null);
    }

    public BetterTabRow(String playerName) {
        this.playerName = playerName;
    }

    public Component getComponent() {
        return Component.literal(playerName);
    }

    @Override
    public void onInitializeClient() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(ClientCommandManager.literal("bettertab").executes(c -> {
            for (PlayerInfo info : Minecraft.getInstance().getConnection().getListedOnlinePlayers())
                System.out.println("[bettertab] " + new BetterTabRow(info.getProfile().name()).getComponent().getString());
            return 1;
        })));
    }
}
