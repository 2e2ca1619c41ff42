// Stand-in for Minecraft's particle type registry: the types the mod tells apart, by name.
package net.minecraft.core.particles;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ParticleTypes {
    private static final Map<String, ParticleType<?>> BY_NAME = new LinkedHashMap<>();
    public static final ParticleType<?> ENCHANTED_HIT = register("enchanted_hit");
    public static final ParticleType<?> CRIT = register("crit");
    public static final ParticleType<?> DRIPPING_LAVA = register("dripping_lava");
    public static final ParticleType<?> ENCHANT = register("enchant");
    public static final ParticleType<?> DUST = register("dust");

    private ParticleTypes() {}

    private static ParticleType<?> register(String name) {
        ParticleType<?> type = new ParticleType<>(name);
        BY_NAME.put(name, type);
        return type;
    }

    /** The type of the name (with or without "minecraft:"); an unknown name gets a type of its own. */
    public static ParticleType<?> byName(String name) {
        return BY_NAME.computeIfAbsent(name.replaceFirst("^minecraft:", ""), ParticleType::new);
    }
}
