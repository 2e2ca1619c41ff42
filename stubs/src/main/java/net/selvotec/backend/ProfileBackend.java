// Stand-in for the player profiles the mod's backend serves the profile viewer (the real backend loads
// them from Hypixel, which cannot be had here): profiles by player, read from the JSON file the system
// property `sbo.profiles` names (name -> profile) or put by a test. A profile's stats join the party
// finder's stats of that player; its general stats, networth and the like go out with them, and its
// items packed as the mod reads them (JSON, gzip, base64).
package net.selvotec.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public final class ProfileBackend {
    /** How long after loading a player from Hypixel the backend waits before loading them again. */
    public static final long REFRESH_WAIT_MS = 60_000;
    /** The profiles by uuid (dashless), and when each player was last loaded. */
    public final Map<String, JsonObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, Long> loadedAt = new ConcurrentHashMap<>();
    private final PartyFinderBackend partyFinder;

    ProfileBackend(PartyFinderBackend partyFinder) throws IOException {
        this.partyFinder = partyFinder;
        String file = System.getProperty("sbo.profiles");
        if (file == null) return;
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(Path.of(file))).getAsJsonObject().entrySet()) {
            put(e.getKey(), e.getValue().getAsJsonObject());
        }
    }

    /** Keeps [profile] as the one of the player [name] (offline-mode uuid); its `stats` join theirs. */
    public void put(String name, JsonObject profile) {
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
        PartyFinderBackend.PlayerRecord p = partyFinder.player(uuid, name);
        if (profile.has("stats")) profile.getAsJsonObject("stats").entrySet().forEach(s -> p.stats.add(s.getKey(), s.getValue()));
        profiles.put(p.uuid, profile);
    }

    /**
     * Adds the player's profile to a stats reply: when they were loaded (again when [force] and the
     * wait has passed), the seconds until a refresh is allowed, the profile's fields, and its items
     * when [items] is asked.
     */
    void addTo(PartyFinderBackend.PlayerRecord p, JsonObject reply, boolean items, boolean force) {
        long now = System.currentTimeMillis();
        Long at = loadedAt.get(p.uuid);
        if (at == null || force && now - at >= REFRESH_WAIT_MS) loadedAt.put(p.uuid, at = now);
        reply.addProperty("dataAt", at);
        reply.addProperty("refreshIn", Math.max(0, (at + REFRESH_WAIT_MS - now + 999) / 1000));
        JsonObject profile = profiles.get(p.uuid);
        if (profile == null) return;
        for (Map.Entry<String, JsonElement> e : profile.entrySet()) {
            if (!e.getKey().equals("stats") && !e.getKey().equals("items")) reply.add(e.getKey(), e.getValue());
        }
        if (items && profile.has("items")) reply.addProperty("items", pack(profile.get("items").toString()));
    }

    private static String pack(String json) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
