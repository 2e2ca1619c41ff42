// Stand-in for Fabric API's client tick events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = EventFactory.createArrayBacked(
            StartTick.class, hs -> mc -> { for (StartTick h : hs) h.onStartTick(mc); });
    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(
            EndTick.class, hs -> mc -> { for (EndTick h : hs) h.onEndTick(mc); });

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
