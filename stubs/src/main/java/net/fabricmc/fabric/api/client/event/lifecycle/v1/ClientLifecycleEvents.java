// Stand-in for Fabric API's client lifecycle events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = EventFactory.createArrayBacked(
            ClientStarted.class, hs -> mc -> { for (ClientStarted h : hs) h.onClientStarted(mc); });
    public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.createArrayBacked(
            ClientStopping.class, hs -> mc -> { for (ClientStopping h : hs) h.onClientStopping(mc); });

    private ClientLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
