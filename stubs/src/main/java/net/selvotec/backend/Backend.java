// Stand-in for the mod's backend server (its address is unknown and it cannot be had): a small HTTP
// server on localhost with the endpoints SboApi calls, keeping what it is sent and answering from it.
package net.selvotec.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final class Backend {
    /** Each request as "METHOD /path", in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The SBO keys (or "" for none) that pinged as active users. */
    public final Set<String> activeUsers = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Told of each request as it comes (the example prints them). */
    public volatile Consumer<String> onRequest = r -> {};
    /** While true every endpoint answers 503, as a server that is down for maintenance. */
    public volatile boolean down;
    /** Whether it collects dug burrow spots; the spots sent while it does, as "x y z". */
    public volatile boolean collectingBurrows = true;
    public final List<String> burrowDigs = Collections.synchronizedList(new ArrayList<>());
    /** The price list it answers /itemPrices with: SkyBlock id to coins, and the ids sold on the bazaar. */
    public final java.util.Map<String, Long> itemPrices = new java.util.concurrent.ConcurrentHashMap<>();
    public final Set<String> bazaarItems = Collections.synchronizedSet(new LinkedHashSet<>());
    /** The body of the request being answered. */
    private String body = "";
    private final HttpServer server;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/countActiveUsers", exchange -> answer(exchange, () -> {
            activeUsers.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-SBO-Key")));
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", true);
            reply.addProperty("activeUsers", activeUsers.size());
            return reply;
        }));
        server.createContext("/burrowsCollecting", exchange -> answer(exchange, () -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("collecting", collectingBurrows);
            return reply;
        }));
        server.createContext("/itemPrices", exchange -> answer(exchange, () -> {
            JsonObject reply = new JsonObject();
            itemPrices.forEach((id, price) -> {
                JsonObject p = new JsonObject();
                p.addProperty("price", price);
                p.addProperty("bazaar", bazaarItems.contains(id));
                reply.add(id, p);
            });
            return reply;
        }));
        server.createContext("/burrowUpload", exchange -> answer(exchange, () -> {
            if (collectingBurrows) for (var dig : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("digs")) {
                JsonObject d = dig.getAsJsonObject();
                burrowDigs.add(d.get("x").getAsInt() + " " + d.get("y").getAsInt() + " " + d.get("z").getAsInt());
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", true);
            reply.addProperty("collecting", collectingBurrows);
            return reply;
        }));
    }

    /** Starts it on a free port of this machine. */
    public static Backend start() throws IOException {
        Backend backend = new Backend(0);
        backend.server.start();
        return backend;
    }

    /** The base URL the mod's `sbo.api` property points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Reply { JsonObject get() throws IOException; }

    private void answer(HttpExchange exchange, Reply reply) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        requests.add(request);
        onRequest.accept(request);
        body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String body;
        if (down) {
            code = 503;
            body = "{\"Success\":false,\"Error\":\"down\"}";
        } else {
            body = reply.get().toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        backend.onRequest = r -> System.out.println("[backend] " + r);
        backend.server.start();
        System.out.println("SBO backend stand-in at " + backend.url());
    }
}
