// Stand-in for the party finder part of the mod's backend server: its catalogue, the parties listed
// (kept as they are created, joined, left and removed), the stats players report and the profiles
// they play on. Who calls is told by the X-SBO-Uuid and X-SBO-Name headers.
package net.selvotec.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PartyFinderBackend {
    /** A player as the backend knows them: name, profile and reported stats. */
    public static final class PlayerRecord {
        public String uuid, name, profileId;
        public final JsonObject stats = new JsonObject();
        /** When its data was last loaded from Hypixel: first seen, then each refresh asked for. */
        public long loadedAt = System.currentTimeMillis();
    }

    /** The listed parties by id, and the players by uuid (dashless, lower case). */
    public final Map<String, JsonObject> parties = new LinkedHashMap<>();
    public final Map<String, PlayerRecord> players = new LinkedHashMap<>();
    private final Backend backend;
    /** The profiles the viewer is shown. */
    public final ProfileBackend profiles;

    PartyFinderBackend(Backend backend, HttpServer server) throws IOException {
        this.backend = backend;
        this.profiles = new ProfileBackend(this);
        server.createContext("/partyfinder/", exchange -> backend.answerWith(exchange, (path, body) -> route(exchange, path, body)));
        server.createContext("/achievementStats", exchange -> backend.answerWith(exchange, (path, body) -> {
            String name = exchange.getRequestURI().getQuery().replaceAll(".*name=([^&]*).*", "$1");
            PlayerRecord p = players.values().stream().filter(r -> r.name.equalsIgnoreCase(name)).findFirst().orElse(null);
            if (p == null) return error(404, "NO_PROFILE", "No stats for " + name);
            JsonObject reply = new JsonObject();
            reply.addProperty("name", p.name);
            reply.addProperty("sbLvl", p.stats.has("sbLevel") ? p.stats.get("sbLevel").getAsInt() : 0);
            return reply;
        }));
    }

    private synchronized JsonElement route(HttpExchange exchange, String path, String text) {
        PlayerRecord caller = player(exchange.getRequestHeaders().getFirst("X-SBO-Uuid"), exchange.getRequestHeaders().getFirst("X-SBO-Name"));
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        switch (path) {
            case "/partyfinder/categories": return catalogue();
            case "/partyfinder/counts": {
                JsonObject counts = new JsonObject();
                for (JsonObject party : parties.values()) {
                    String type = party.get("partyType").getAsString(), key = type + "/" + party.get("subType").getAsString();
                    counts.addProperty(type, counts.has(type) ? counts.get(type).getAsInt() + 1 : 1);
                    counts.addProperty(key, counts.has(key) ? counts.get(key).getAsInt() + 1 : 1);
                }
                JsonObject reply = new JsonObject();
                reply.add("counts", counts);
                return reply;
            }
            case "/partyfinder/profile":
                caller.profileId = body.get("profileId").getAsString();
                return new JsonObject();
            case "/partyfinder/stats/report": {
                JsonObject bph = body.getAsJsonObject("bph");
                long burrows = bph.get("burrows").getAsLong(), ms = bph.get("playtimeMs").getAsLong();
                caller.stats.addProperty("burrows", burrows);
                if (ms > 0) caller.stats.addProperty("bph", burrows * 3_600_000L / ms);
                return new JsonObject();
            }
            case "/partyfinder/stats/own": {
                PlayerRecord p = body.has("uuid") ? players.get(key(body.get("uuid").getAsString())) : byName(body.get("name").getAsString());
                if (p != null && body.has("refresh") && body.get("refresh").getAsBoolean()) p.loadedAt = System.currentTimeMillis();
                return p == null ? error(404, "NO_PROFILE", "No stats found") : stats(p, body);
            }
            case "/partyfinder/stats/viewer": {
                JsonObject reply = new JsonObject();
                JsonArray found = new JsonArray(), failed = new JsonArray();
                for (String list : new String[]{"uuids", "names"}) {
                    if (!body.has(list)) continue;
                    for (JsonElement who : body.getAsJsonArray(list)) {
                        PlayerRecord p = list.equals("uuids") ? players.get(key(who.getAsString())) : byName(who.getAsString());
                        if (p != null) found.add(stats(p, body));
                        else if (list.equals("names")) failed.add(new Gson().toJsonTree(Map.of("uuid", who.getAsString(), "error", Map.of("code", "NOT_FOUND", "message", "No player named " + who.getAsString()))));
                        else failed.add(new Gson().toJsonTree(Map.of("uuid", who.getAsString(), "error", Map.of("code", "NO_PROFILE", "message", "No stats found"))));
                    }
                }
                reply.add("players", found);
                reply.add("failed", failed);
                return reply;
            }
            case "/partyfinder/parties": {
                String type = exchange.getRequestURI().getQuery().replaceAll(".*type=([^&]*).*", "$1");
                JsonArray list = new JsonArray();
                parties.values().stream().filter(p -> p.get("partyType").getAsString().equals(type)).forEach(list::add);
                JsonObject reply = new JsonObject();
                reply.add("parties", list);
                return reply;
            }
            case "/partyfinder/parties/create": {
                if (partyOf(caller) != null) return error(400, "ALREADY_QUEUED", "Your party is already queued");
                JsonObject party = body.deepCopy();
                party.addProperty("id", UUID.randomUUID().toString());
                party.addProperty("leader", caller.name);
                party.addProperty("createdAt", System.currentTimeMillis());
                return list(party, caller, body);
            }
            case "/partyfinder/parties/update": {
                JsonObject old = partyOf(caller);
                if (old == null) return error(404, "NOT_FOUND", "Your party is not queued");
                JsonObject party = body.deepCopy();
                for (String kept : new String[]{"id", "leader", "createdAt"}) party.add(kept, old.get(kept));
                return list(party, caller, body);
            }
            case "/partyfinder/parties/delete": {
                JsonObject party = partyOf(caller);
                if (party == null) return error(404, "NOT_FOUND", "Your party is not queued");
                parties.remove(party.get("id").getAsString());
                return new JsonObject();
            }
            case "/partyfinder/parties/join": {
                JsonObject party = parties.get(body.get("partyId").getAsString());
                if (party == null) return error(404, "NOT_FOUND", "That party is no longer queued");
                JsonArray members = party.getAsJsonArray("members");
                if (members.size() >= party.get("partySize").getAsInt()) return error(400, "PARTY_FULL", "That party is full");
                for (Map.Entry<String, JsonElement> req : party.getAsJsonObject("reqs").entrySet()) {
                    JsonElement have = caller.stats.get(req.getKey());
                    if (have == null || have.getAsDouble() < req.getValue().getAsDouble())
                        return error(400, "REQUIREMENTS_NOT_MET", "You do not meet " + req.getKey() + " " + req.getValue());
                }
                members.add(member(caller));
                return party;
            }
            case "/partyfinder/parties/leave": {
                JsonObject party = parties.get(body.get("partyId").getAsString());
                if (party == null) return error(404, "NOT_FOUND", "That party is no longer queued");
                JsonArray members = party.getAsJsonArray("members");
                for (int i = members.size() - 1; i >= 0; i--)
                    if (members.get(i).getAsJsonObject().get("uuid").getAsString().equals(caller.uuid)) members.remove(i);
                return new JsonObject();
            }
            case "/partyfinder/check": {
                JsonArray members = new JsonArray();
                for (JsonElement uuid : body.getAsJsonArray("uuids")) {
                    PlayerRecord p = players.get(key(uuid.getAsString()));
                    if (p != null) members.add(member(p));
                }
                JsonObject reply = new JsonObject();
                reply.add("members", members);
                return reply;
            }
            default: return error(404, "NOT_FOUND", "No endpoint " + path);
        }
    }

    /** Lists the party: the leader first, then the Hypixel party members the leader named. */
    private JsonObject list(JsonObject party, PlayerRecord leader, JsonObject body) {
        JsonArray members = new JsonArray();
        members.add(member(leader));
        for (JsonElement uuid : body.getAsJsonArray("members")) members.add(member(player(uuid.getAsString(), null)));
        party.add("members", members);
        JsonObject reqs = new JsonObject();
        for (Map.Entry<String, JsonElement> req : body.getAsJsonObject("reqs").entrySet()) {
            String need = req.getValue().getAsString();
            if (need.matches("-?\\d+")) reqs.addProperty(req.getKey(), Long.parseLong(need));
            else if (need.matches("-?\\d+\\.\\d+")) reqs.addProperty(req.getKey(), Double.parseDouble(need));
            else reqs.addProperty(req.getKey(), need);
        }
        party.add("reqs", reqs);
        parties.put(party.get("id").getAsString(), party);
        return party;
    }

    private JsonObject partyOf(PlayerRecord leader) {
        return parties.values().stream().filter(p -> p.get("leader").getAsString().equals(leader.name)).findFirst().orElse(null);
    }

    private static String key(String uuid) {
        return uuid.replace("-", "").toLowerCase();
    }

    /** The player of this uuid, known from now on (a name given renames them). */
    public PlayerRecord player(String uuid, String name) {
        PlayerRecord p = players.computeIfAbsent(key(uuid == null ? "" : uuid), k -> {
            PlayerRecord r = new PlayerRecord();
            r.uuid = k;
            r.name = k;
            return r;
        });
        if (name != null && !name.isEmpty()) p.name = name;
        return p;
    }

    private PlayerRecord byName(String name) {
        return players.values().stream().filter(r -> r.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static JsonObject member(PlayerRecord p) {
        JsonObject m = new JsonObject();
        m.addProperty("uuid", p.uuid);
        m.addProperty("name", p.name);
        m.add("stats", p.stats.deepCopy());
        return m;
    }

    /** The player's stats under every category and subcategory of the catalogue. */
    private JsonObject stats(PlayerRecord p, JsonObject body) {
        JsonObject tree = new JsonObject();
        for (JsonElement c : catalogue().getAsJsonArray("categories")) {
            JsonObject subs = new JsonObject();
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("subcategories")) subs.add(s.getAsJsonObject().get("id").getAsString(), p.stats.deepCopy());
            tree.add(c.getAsJsonObject().get("id").getAsString(), subs);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("uuid", p.uuid);
        reply.addProperty("name", p.name);
        reply.addProperty("profileName", p.profileId == null ? "" : p.profileId);
        reply.addProperty("dataAt", p.loadedAt);
        reply.add("stats", tree);
        JsonObject general = new JsonObject();
        general.addProperty("sbLevel", p.stats.has("sbLevel") ? p.stats.get("sbLevel").getAsInt() : 0);
        reply.add("general", general);
        profiles.addTo(p, reply, body.has("items") && body.get("items").getAsBoolean(), body.has("force") && body.get("force").getAsBoolean());
        return reply;
    }

    private static JsonObject error(int code, String error, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", code);
        reply.addProperty("code", error);
        reply.addProperty("message", message);
        return reply;
    }

    /** Diana, Kuudra, fishing (its festival running for the next hour), dragons and the slayers, with their stats. */
    static JsonObject catalogue() {
        long now = System.currentTimeMillis();
        String text = """
            {"version": "1", "categories": [
              {"id": "diana", "label": "Diana", "maxSize": 6,
               "reqs": [{"stat": "bph", "type": "number"}, {"stat": "burrows", "type": "number"}, {"stat": "sbLevel", "type": "number"}],
               "options": [{"id": "lootshare", "label": "Lootshare", "values": [{"id": "yes", "label": "Yes"}, {"id": "no", "label": "No"}], "default": "yes"}],
               "subcategories": [{"id": "mythos", "label": "Mythological Ritual"}, {"id": "inquis", "label": "Inquisitor Hunt", "maxSize": 4}]},
              {"id": "kuudra", "label": "Kuudra", "maxSize": 4,
               "reqs": [{"stat": "combatLevel", "type": "number"}, {"stat": "magicalPower", "type": "number"}],
               "options": [{"id": "run", "label": "Run type", "values": [{"id": "normal", "label": "Normal"}, {"id": "speed", "label": "Speed"}], "default": "normal", "affectsStats": true}],
               "roles": [{"id": "mage", "label": "Mage"}, {"id": "berserk", "label": "Berserk"}, {"id": "archer", "label": "Archer"}, {"id": "tank", "label": "Tank"}],
               "subcategories": [{"id": "basic", "label": "Basic"}, {"id": "hot", "label": "Hot"}, {"id": "burning", "label": "Burning"},
                                 {"id": "fiery", "label": "Fiery"}, {"id": "infernal", "label": "Infernal"}]},
              {"id": "fishing", "label": "Fishing", "maxSize": 5,
               "subcategories": [{"id": "festival", "label": "Festival", "event": "fishingFestival", "calendarOpen": true, "createOpen": true,
                                  "calendarOpensAt": OPENS, "calendarClosesAt": CLOSES}]},
              {"id": "bestiary", "label": "Bestiary", "maxSize": 5, "subcategories": [{"id": "dragons", "label": "Dragons"}]},
              {"id": "slayer", "label": "Slayer", "maxSize": 5,
               "subcategories": [{"id": "zombie", "label": "Revenant Horror"}, {"id": "spider", "label": "Tarantula Broodfather"},
                                 {"id": "wolf", "label": "Sven Packmaster"}, {"id": "enderman", "label": "Voidgloom Seraph"},
                                 {"id": "blaze", "label": "Inferno Demonlord"}, {"id": "vampire", "label": "Riftstalker Bloodfiend"}]}],
             "stats": [{"id": "bph", "label": "Burrows per hour", "accuracy": "estimated"}, {"id": "burrows", "label": "Burrows"},
                       {"id": "sbLevel", "label": "SkyBlock Level"}, {"id": "combatLevel", "label": "Combat Level", "max": 60},
                       {"id": "magicalPower", "label": "Magical Power"}]}
            """.replace("OPENS", Long.toString(now - 600_000)).replace("CLOSES", Long.toString(now + 3_600_000));
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
