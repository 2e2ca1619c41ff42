// Stand-in for Fabric API's received-message events: ALLOW_GAME may hide a line, GAME sees what is shown.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(AllowGame.class, hs -> (m, o) -> {
        for (AllowGame h : hs) if (!h.allowReceiveGameMessage(m, o)) return false;
        return true;
    });
    public static final Event<Game> GAME = EventFactory.createArrayBacked(
            Game.class, hs -> (m, o) -> { for (Game h : hs) h.onReceiveGameMessage(m, o); });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
