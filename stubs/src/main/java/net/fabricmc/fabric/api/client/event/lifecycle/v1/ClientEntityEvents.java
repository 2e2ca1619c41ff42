// Stand-in for Fabric API's client entity events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientEntityEvents {
    public static final Event<Load> ENTITY_LOAD = EventFactory.createArrayBacked(
            Load.class, hs -> (e, l) -> { for (Load h : hs) h.onLoad(e, l); });
    public static final Event<Unload> ENTITY_UNLOAD = EventFactory.createArrayBacked(
            Unload.class, hs -> (e, l) -> { for (Unload h : hs) h.onUnload(e, l); });

    private ClientEntityEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ClientLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ClientLevel level);
    }
}
