// Stand-in for Fabric Loader: lists the game as the mod minecraft and reads every fabric.mod.json on the
// classpath, keeps the run folders (system property fabric.run.dir, default "run"), applies the mixin
// configs the mods name through Mixin (see launch.knot) and starts the game with each mod's client
// entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.impl.launch.knot.MixinServiceKnot;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;

/**
 * Mods sharing an id are all kept here and lookups return the first, while Fabric refuses to load
 * duplicate mod ids.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final List<Mod> mods = new ArrayList<>();
    private Path gameDir = Path.of(System.getProperty("fabric.run.dir", "run")).toAbsolutePath();

    private FabricLoaderImpl() {
    }

    record Mod(String id, String name, String version, Path root, JsonObject json) implements ModContainer, ModMetadata {
        @Override public ModMetadata getMetadata() { return this; }
        @Override public String getId() { return id; }
        @Override public String getName() { return name; }
        @Override public Version getVersion() { return () -> version; }

        @Override
        public Optional<Path> findPath(String file) {
            Path path = root.resolve(file);
            return Files.exists(path) ? Optional.of(path) : Optional.empty();
        }
    }

    @Override public Path getConfigDir() { return gameDir.resolve("config"); }
    @Override public Path getGameDir() { return gameDir; }
    @Override public boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }
    @Override public Collection<ModContainer> getAllMods() { return List.copyOf(mods); }
    @Override public boolean isModLoaded(String id) { return getModContainer(id).isPresent(); }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(m -> m.id.equals(id)).map(m -> (ModContainer) m).findFirst();
    }

    /** Finds the mods, starts Mixin with their configs, creates the game and runs every client entrypoint, as Fabric's launch does. */
    public static Minecraft launch() throws Exception {
        FabricLoaderImpl loader = INSTANCE;
        if (!loader.mods.isEmpty()) return Minecraft.getInstance();
        loader.gameDir = Path.of(System.getProperty("fabric.run.dir", "run")).toAbsolutePath();
        Files.createDirectories(loader.getConfigDir());
        ClassLoader classLoader = FabricLoaderImpl.class.getClassLoader();
        // The game is the mod minecraft, at the game's version, rooted where its classes are.
        JsonObject game = new JsonObject();
        game.addProperty("id", "minecraft");
        String version = SharedConstants.getCurrentVersion().name(), gameClass = "net/minecraft/SharedConstants.class";
        game.addProperty("version", version);
        URL gameRoot = new URL(classLoader.getResource(gameClass).toString().replace(gameClass, "fabric.mod.json"));
        loader.mods.add(new Mod("minecraft", "Minecraft", version, rootOf(gameRoot), game));
        Enumeration<URL> found = classLoader.getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            JsonObject json;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            String name = json.has("name") ? json.get("name").getAsString() : id;
            loader.mods.add(new Mod(id, name, json.get("version").getAsString(), rootOf(url), json));
        }
        System.out.println("[fabric] Loading " + loader.mods.size() + " mods: "
                + String.join(", ", loader.mods.stream().map(m -> m.id + " " + m.version).toList()));
        MixinServiceKnot.start();

        Minecraft minecraft = new Minecraft(loader.gameDir.toFile());
        // Only client entrypoints run, whereas Fabric runs every main entrypoint before the client
        // ones; main entrypoints are skipped here.
        for (Mod mod : loader.mods) {
            JsonObject entrypoints = mod.json.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                String adapter = entry.isJsonObject() && entry.getAsJsonObject().has("adapter")
                        ? entry.getAsJsonObject().get("adapter").getAsString() : "default";
                String value = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                // The value is loaded as a plain class name, so Fabric's Class::member form fails
                // here with ClassNotFoundException.
                entrypoint(classLoader.loadClass(value), adapter).onInitializeClient();
                System.out.println("[fabric] " + mod.id + ": client entrypoint " + value + " ran");
            }
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
        return minecraft;
    }

    private static ClientModInitializer entrypoint(Class<?> type, String adapter) throws ReflectiveOperationException {
        // The kotlin adapter hands out an object's single instance; the default one makes a new instance.
        if (adapter.equals("kotlin")) {
            try {
                return (ClientModInitializer) type.getField("INSTANCE").get(null);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return (ClientModInitializer) type.getDeclaredConstructor().newInstance();
    }

    private static Path rootOf(URL url) throws IOException, URISyntaxException {
        if (url.getProtocol().equals("jar")) {
            String spec = url.toString();
            Path jar = Path.of(new URL(spec.substring(4, spec.indexOf("!/"))).toURI());
            return FileSystems.newFileSystem(jar, Map.of()).getPath("/");
        }
        return Path.of(url.toURI()).getParent();
    }
}
