// Stand-in for Hypixel's mod API (client side): handlers per packet type get what the server sends;
// packets the client sends are kept for the host to read.
package net.hypixel.modapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class HypixelModAPI {
    private static final HypixelModAPI INSTANCE = new HypixelModAPI();

    private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();
    /** Packets sent to the server, in order. */
    public final List<Object> sent = new CopyOnWriteArrayList<>();

    public static HypixelModAPI getInstance() { return INSTANCE; }

    @SuppressWarnings("unchecked")
    public <T> void createHandler(Class<T> type, Consumer<T> handler) {
        handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) handler);
    }

    public void sendPacket(Object packet) { sent.add(packet); }

    /** A packet from the server reaches the handlers of its type. */
    public void handle(Object packet) {
        for (Consumer<Object> handler : new ArrayList<>(handlers.getOrDefault(packet.getClass(), List.of()))) handler.accept(packet);
    }
}
