// Stand-in for Fabric Loader's Knot class loader. Set as the JVM's system class loader
// (-Djava.system.class.loader=net.fabricmc.loader.impl.launch.knot.KnotClassLoader), it defines the game, Fabric
// and every class of a loaded mod (a classpath root holding a fabric.mod.json) itself from the classpath and
// hands each of those classes to Mixin's transformer once the launch has started Mixin; the JDK and the
// libraries (Mixin, Kotlin, JUnit, ...) come from the parent.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KnotClassLoader extends ClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private static final String[] GAME = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "net.hypixel.", "net.selvotec.", "net.cydenor."};

    private static final Map<String, Boolean> MOD_ROOTS = new ConcurrentHashMap<>();

    public KnotClassLoader(ClassLoader parent) {
        super(parent);
    }

    static boolean isGame(String name) {
        if (name.startsWith("net.fabricmc.loader.impl.launch.")) return false;
        for (String prefix : GAME) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** Whether the class file lies in a loaded mod: under a classpath root that holds a fabric.mod.json. */
    private boolean isMod(String name) {
        if (name.startsWith("java.")) return false;
        String file = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(file);
        if (url == null) return false;
        return MOD_ROOTS.computeIfAbsent(url.toString().replace(file, "fabric.mod.json"), json -> {
            try (InputStream in = new URL(json).openStream()) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGame(name) && !isMod(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                // Mixin starts before the first game class, however early the host names one.
                if (name.startsWith("net.minecraft.")) startMixin();
                byte[] bytes = MixinServiceKnot.transform(name, bytes(name));
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private static void startMixin() throws ClassNotFoundException {
        try {
            MixinServiceKnot.start();
        } catch (Exception e) {
            throw new ClassNotFoundException("Mixin did not start", e);
        }
    }

    /** The class file as it stands on the classpath. */
    byte[] bytes(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
