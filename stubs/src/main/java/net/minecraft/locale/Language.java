// Stand-in for Minecraft's current language: one instance, English, its texts read from each loaded mod's
// assets/<mod id>/lang/en_us.json on the classpath; a key without a text is its own text.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> texts = new HashMap<>();
    private boolean loaded;

    public static Language getInstance() { return INSTANCE; }

    public synchronized String getOrDefault(String key) {
        // read once the mods are known
        if (!loaded && !FabricLoader.getInstance().getAllMods().isEmpty()) {
            loaded = true;
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + mod.getMetadata().getId() + "/lang/en_us.json")) {
                    if (in != null) JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return texts.getOrDefault(key, key);
    }
}
