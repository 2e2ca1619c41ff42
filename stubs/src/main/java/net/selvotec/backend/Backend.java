// Stand-in for the mod's backend server (its address is unknown and it cannot be had): a small HTTP
// server on localhost with the endpoints SboApi calls, keeping what it is sent and answering from it.
package net.selvotec.backend;

import com.google.gson.JsonArray;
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
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class Backend {
    /** Each request as "METHOD /path", in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The SBO keys (or "" for none) that pinged as active users. */
    public final Set<String> activeUsers = Collections.synchronizedSet(new LinkedHashSet<>());
    /** The cloud slots by SBO key, then by slot name: what was uploaded, with its version and time. */
    public final Map<String, Map<String, JsonObject>> slots = new ConcurrentHashMap<>();
    /** Told of each request as it comes (the example prints them). */
    public volatile Consumer<String> onRequest = r -> {};
    /** The accounts (uuids without dashes) that support SBO, from the property `sbo.supporters` (comma list); others may not save a customizer. */
    public final Set<String> supporters = Collections.synchronizedSet(new LinkedHashSet<>(
            Arrays.stream(System.getProperty("sbo.supporters", "").split(",")).map(String::trim).filter(u -> !u.isEmpty()).toList()));
    /** The SBO team by account uuid (without dashes), each with a rank `Name` or `Name:#colour`, from the property
     *  `sbo.team` (comma list of `uuid=Rank[:#colour]`); a team rank's label and tag are its name. */
    public final Map<String, String> team = Collections.synchronizedMap(new LinkedHashMap<>(
            Arrays.stream(System.getProperty("sbo.team", "").split(",")).map(String::trim).filter(m -> m.contains("="))
                    .collect(java.util.stream.Collectors.toMap(m -> m.split("=", 2)[0], m -> m.split("=", 2)[1], (a, b) -> b))));
    /** The customizer settings each supporter saved, by account uuid, and the name they saved under. */
    public final Map<String, JsonObject> customizers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> names = Collections.synchronizedMap(new HashMap<>());
    /** The customizer list's version: one more with each save. */
    public volatile int customizerVersion = 1;
    /** The info reports sent, as their JSON text. */
    public final List<String> infoReports = Collections.synchronizedList(new ArrayList<>());
    /** While true every endpoint answers 503, as a server that is down for maintenance. */
    public volatile boolean down;
    /** Whether it collects dug burrow spots; the spots sent while it does, as "x y z". */
    public volatile boolean collectingBurrows = true;
    public final List<String> burrowDigs = Collections.synchronizedList(new ArrayList<>());
    /** The Diana guide it serves ({diana, items}, as the mod bundles them) and that guide's version. */
    public volatile JsonObject guide = bundledGuide();
    public volatile String guideVersion = "1";
    /** The price list it answers /itemPrices with: SkyBlock id to coins, and the ids sold on the bazaar. */
    public final java.util.Map<String, Long> itemPrices = new java.util.concurrent.ConcurrentHashMap<>();
    public final Set<String> bazaarItems = Collections.synchronizedSet(new LinkedHashSet<>());
    /** A bazaar item's quick status: what selling to buy orders right away gives, and the sell offers' price. */
    public final java.util.Map<String, double[]> quickStatus = new java.util.concurrent.ConcurrentHashMap<>();
    /** The body of the request being answered. */
    private String body = "";
    /** The party finder's endpoints and what they keep. */
    public final PartyFinderBackend partyFinder;
    private final HttpServer server;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/countActiveUsers", exchange -> answer(exchange, body -> {
            activeUsers.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-SBO-Key")));
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", true);
            reply.addProperty("activeUsers", activeUsers.size());
            return reply;
        }));
        server.createContext("/burrowsCollecting", exchange -> answer(exchange, sent -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("collecting", collectingBurrows);
            return reply;
        }));
        server.createContext("/itemPrices", exchange -> answer(exchange, sent -> {
            JsonObject reply = new JsonObject();
            Set<String> ids = new LinkedHashSet<>(itemPrices.keySet());
            ids.addAll(quickStatus.keySet());
            ids.forEach(id -> {
                JsonObject p = new JsonObject();
                p.addProperty("price", itemPrices.getOrDefault(id, 0L));
                p.addProperty("bazaar", bazaarItems.contains(id) || quickStatus.containsKey(id));
                double[] quick = quickStatus.get(id);
                if (quick != null) {
                    JsonObject q = new JsonObject();
                    q.addProperty("sellPrice", quick[0]);
                    q.addProperty("buyPrice", quick[1]);
                    p.add("quickStatus", q);
                }
                reply.add(id, p);
            });
            return reply;
        }));
        server.createContext("/burrowUpload", exchange -> answer(exchange, sent -> {
            if (collectingBurrows) for (var dig : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("digs")) {
                JsonObject d = dig.getAsJsonObject();
                burrowDigs.add(d.get("x").getAsInt() + " " + d.get("y").getAsInt() + " " + d.get("z").getAsInt());
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", true);
            reply.addProperty("collecting", collectingBurrows);
            return reply;
        }));
        server.createContext("/guide", exchange -> answer(exchange, sent -> {
            JsonObject held = guide;
            if (held == null) return error("NO_GUIDE", "No guide stored");
            JsonObject reply = ok();
            if (guideVersion.equals(query(exchange).get("version"))) {
                reply.addProperty("unchanged", true);
                return reply;
            }
            reply.addProperty("version", guideVersion);
            for (var e : held.entrySet()) reply.add(e.getKey(), e.getValue());
            return reply;
        }));
        partyFinder = new PartyFinderBackend(this, server);
        server.createContext("/cloud/status", exchange -> answer(exchange, request -> cloud(exchange, (own, slot, body) -> {
            JsonArray list = new JsonArray();
            own.forEach((name, saved) -> {
                JsonObject meta = new JsonObject();
                meta.addProperty("slot", name);
                meta.add("version", saved.get("version"));
                meta.addProperty("size", saved.get("data").getAsString().getBytes(StandardCharsets.UTF_8).length);
                meta.add("updatedAt", saved.get("updatedAt"));
                list.add(meta);
            });
            JsonObject reply = ok();
            reply.add("slots", list);
            return reply;
        })));
        server.createContext("/cloud/slot", exchange -> answer(exchange, request -> cloud(exchange, (own, slot, body) -> {
            JsonObject saved = own.get(slot);
            if (saved == null) return error("NO_SAVE", "There is no cloud save in slot " + slot);
            JsonObject reply = saved.deepCopy();
            reply.addProperty("Success", true);
            return reply;
        })));
        // An upload names the version it replaces: another one means a PC uploaded since, a conflict, unless forced.
        server.createContext("/cloud/upload", exchange -> answer(exchange, request -> cloud(exchange, (own, slot, body) -> {
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
            JsonObject saved = own.get(slot);
            int version = saved == null ? 0 : saved.get("version").getAsInt();
            if (version != sent.get("version").getAsInt() && !(sent.has("force") && sent.get("force").getAsBoolean())) {
                JsonObject reply = error("CONFLICT", "The cloud save was changed since");
                reply.addProperty("Conflict", true);
                reply.addProperty("version", version);
                return reply;
            }
            JsonObject next = new JsonObject();
            next.add("data", sent.get("data"));
            next.addProperty("version", version + 1);
            next.addProperty("updatedAt", System.currentTimeMillis());
            own.put(slot, next);
            JsonObject reply = ok();
            reply.addProperty("version", version + 1);
            return reply;
        })));
        server.createContext("/cloud/delete", exchange -> answer(exchange, request -> cloud(exchange, (own, slot, body) ->
                own.remove(slot) == null ? error("NO_SAVE", "There is no cloud save in slot " + slot) : ok())));
        server.createContext("/customizers", exchange -> answer(exchange, body -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", true);
            reply.addProperty("version", String.valueOf(customizerVersion));
            if (String.valueOf(customizerVersion).equals(query(exchange).get("version"))) {
                reply.addProperty("unchanged", true);
                return reply;
            }
            JsonArray list = new JsonArray();
            synchronized (customizers) {
                customizers.forEach((uuid, settings) -> { if (settings.get("enabled").getAsBoolean()) list.add(entry(uuid, settings)); });
            }
            reply.add("customizers", list);
            JsonArray members = new JsonArray();
            synchronized (team) {
                team.forEach((uuid, rank) -> {
                    String name = nameOf(uuid);
                    if (name == null) return;
                    JsonObject member = new JsonObject(), settings = customizers.getOrDefault(uuid, new JsonObject());
                    member.addProperty("uuid", uuid);
                    member.addProperty("name", name);
                    member.addProperty("rank", rankOf(uuid));
                    member.addProperty("nameTag", !settings.has("teamTag") || settings.get("teamTag").getAsBoolean());
                    if (settings.has("teamTagIn")) member.add("tagIn", settings.get("teamTagIn"));
                    members.add(member);
                });
            }
            reply.add("team", members);
            reply.add("ranks", ranks());
            return reply;
        }));
        server.createContext("/customizer", exchange -> answer(exchange, body -> {
            Map<String, String> query = query(exchange);
            String uuid = query.getOrDefault("uuid", "");
            if (!supporters.contains(uuid)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("Success", false);
                reply.addProperty("code", "NOT_ELIGIBLE");
                reply.addProperty("error", "Only SBO supporters can use the customizer.");
                return reply;
            }
            if (exchange.getRequestMethod().equals("POST")) {
                customizers.put(uuid, JsonParser.parseString(body).getAsJsonObject());
                names.put(uuid, query.getOrDefault("name", ""));
                customizerVersion++;
            }
            return own(uuid);
        }));
        server.createContext("/infoReport", exchange -> answer(exchange, body -> {
            infoReports.add(body);
            JsonObject reply = new JsonObject();
            reply.addProperty("Success", true);
            return reply;
        }));
    }

    private interface CloudReply { JsonObject get(Map<String, JsonObject> own, String slot, String body); }

    /** The cloud endpoints need an SBO key; the slot is named in the query (`slot=`). */
    private JsonObject cloud(HttpExchange exchange, CloudReply reply) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-SBO-Key");
        String body = (String) exchange.getAttribute("body");
        if (key == null || key.isBlank()) return error("NO_KEY", "Set your SBO key to use Cloud Sync");
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String slot = query.startsWith("slot=") ? query.substring(5) : "sbo";
        synchronized (slots) {
            return reply.get(slots.computeIfAbsent(key, k -> new LinkedHashMap<>()), slot, body);
        }
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", true);
        return reply;
    }

    private static JsonObject error(String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", false);
        reply.addProperty("Code", code);
        reply.addProperty("Error", message);
        return reply;
    }

    /** The guide the mod ships (its diana.json and items.json), when the mod is on the classpath. */
    private static JsonObject bundledGuide() {
        JsonObject guide = new JsonObject();
        for (String part : new String[] {"diana", "items"}) {
            try (var in = Backend.class.getResourceAsStream("/assets/sbo/guide/" + part + ".json")) {
                if (in == null) return null;
                guide.add(part, JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                return null;
            }
        }
        return guide;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** The supporter rank (no tag) and each team rank, by rank id (its name in lower case). */
    private JsonObject ranks() {
        JsonObject supporter = new JsonObject();
        supporter.addProperty("label", "Supporter");
        supporter.addProperty("color", "#FF55FF");
        JsonObject ranks = new JsonObject();
        ranks.add("supporter", supporter);
        synchronized (team) {
            for (String rank : team.values()) {
                String[] parts = rank.split(":", 2);
                JsonObject info = new JsonObject();
                info.addProperty("label", parts[0]);
                info.addProperty("tag", parts[0]);
                if (parts.length > 1) info.addProperty("color", parts[1]);
                ranks.add(parts[0].toLowerCase(), info);
            }
        }
        return ranks;
    }

    private String rankOf(String uuid) {
        String rank = team.get(uuid);
        return rank == null ? "supporter" : rank.split(":", 2)[0].toLowerCase();
    }

    /** The name the player saved a customizer under, else the one the party finder or the profiles know. */
    private String nameOf(String uuid) {
        if (names.containsKey(uuid)) return names.get(uuid);
        synchronized (partyFinder) {
            PartyFinderBackend.PlayerRecord p = partyFinder.players.get(uuid);
            return p == null || p.name.equals(p.uuid) ? null : p.name;
        }
    }

    /** The stats the backend knows of the player (their profile's, the ones they reported), by id, as text. */
    private Map<String, String> statsOf(String uuid) {
        Map<String, String> stats = new LinkedHashMap<>();
        synchronized (partyFinder) {
            PartyFinderBackend.PlayerRecord p = partyFinder.players.get(uuid);
            if (p != null) p.stats.entrySet().forEach(e -> stats.put(e.getKey(), e.getValue().getAsString()));
        }
        return stats;
    }

    /** A stat's label, as the party finder's catalogue names it. */
    private static String labelOf(String stat) {
        for (var s : PartyFinderBackend.catalogue().getAsJsonArray("stats"))
            if (s.getAsJsonObject().get("id").getAsString().equals(stat)) return s.getAsJsonObject().get("label").getAsString();
        return stat;
    }

    /** A supporter's own customizer: what they saved (a plain gold name until then) and what the editor offers. */
    private JsonObject own(String uuid) {
        JsonObject settings = customizers.get(uuid);
        if (settings == null) {
            settings = new JsonObject();
            settings.addProperty("enabled", true);
            settings.addProperty("stat", "none");
            settings.addProperty("color", "#FFAA00");
        }
        JsonObject none = new JsonObject();
        none.addProperty("id", "none");
        none.addProperty("label", "None");
        JsonArray stats = new JsonArray();
        stats.add(none);
        JsonObject values = new JsonObject();
        statsOf(uuid).forEach((id, value) -> {
            JsonObject stat = new JsonObject();
            stat.addProperty("id", id);
            stat.addProperty("label", labelOf(id));
            stats.add(stat);
            values.addProperty(id, value);
        });
        JsonObject reply = new JsonObject();
        reply.addProperty("Success", true);
        reply.add("settings", settings);
        reply.addProperty("rank", rankOf(uuid));
        reply.add("rankInfo", ranks().get(rankOf(uuid)));
        reply.addProperty("team", team.containsKey(uuid));
        reply.add("stats", stats);
        reply.add("values", values);
        reply.add("sizes", new JsonObject());
        return reply;
    }

    /** The list entry a supporter's saved settings give. */
    private JsonObject entry(String uuid, JsonObject settings) {
        JsonObject entry = new JsonObject();
        entry.addProperty("uuid", uuid);
        entry.addProperty("name", names.getOrDefault(uuid, ""));
        entry.addProperty("rank", rankOf(uuid));
        String stat = settings.has("stat") ? settings.get("stat").getAsString() : "none", value = statsOf(uuid).get(stat);
        if (value != null) {
            entry.addProperty("label", labelOf(stat));
            entry.addProperty("value", value);
        }
        entry.add("color", settings.get("color"));
        if (settings.has("colorTo")) entry.add("to", settings.get("colorTo"));
        if (settings.has("colorName")) entry.addProperty("plainName", !settings.get("colorName").getAsBoolean());
        if (settings.has("colorLevel")) entry.add("level", settings.get("colorLevel"));
        for (String key : List.of("in", "colors", "look")) if (settings.has(key)) entry.add(key, settings.get(key));
        return entry;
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

    private interface Reply { JsonObject get(String body) throws IOException; }

    /** An answer from the request's path and body; a "status" in it is the HTTP status. */
    interface Route { com.google.gson.JsonElement answer(String path, String body) throws IOException; }

    void answerWith(HttpExchange exchange, Route route) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        requests.add(request);
        onRequest.accept(request);
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        com.google.gson.JsonElement reply = down ? null : route.answer(exchange.getRequestURI().getPath(), text);
        int code = down ? 503 : reply.isJsonObject() && reply.getAsJsonObject().has("status") ? reply.getAsJsonObject().get("status").getAsInt() : 200;
        send(exchange, code, down ? "{\"Success\":false,\"Error\":\"down\"}" : reply.toString());
    }

    private void answer(HttpExchange exchange, Reply reply) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        requests.add(request);
        onRequest.accept(request);
        String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        this.body = requestBody;
        exchange.setAttribute("body", requestBody);
        int code = 200;
        String body;
        if (down) {
            code = 503;
            body = "{\"Success\":false,\"Error\":\"down\"}";
        } else {
            body = reply.get(requestBody).toString();
        }
        send(exchange, code, body);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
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
