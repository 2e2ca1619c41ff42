// Stand-in for Fabric API's connection events.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(
            Join.class, hs -> (l, mc) -> { for (Join h : hs) h.onPlayReady(l, mc); });
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(
            Disconnect.class, hs -> (l, mc) -> { for (Disconnect h : hs) h.onPlayDisconnect(l, mc); });

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        /**
         * Lacks Fabric's PacketSender argument, which sits between handler and client.
         */
        void onPlayReady(ClientPacketListener handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
