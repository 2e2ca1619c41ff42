// Stand-in for Minecraft's data fixers: upgrades a pre-flattening item stack (numeric id, Damage,
// Count, tag.display Name/Lore/color, SkullOwner) to the current shape (id, count, components).
// Only item stacks are fixed; numeric ids outside the small table below fail to decode later.
package net.minecraft.util.datafix;

import com.mojang.serialization.Dynamic;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class DataFixers {
    /** The data version that replaced numeric item ids by names. */
    private static final int FLATTENING = 1451;
    private static final Map<Integer, String> LEGACY_IDS = Map.ofEntries(
        Map.entry(1, "stone"), Map.entry(54, "chest"), Map.entry(261, "bow"), Map.entry(262, "arrow"),
        Map.entry(267, "iron_sword"), Map.entry(276, "diamond_sword"), Map.entry(278, "diamond_pickaxe"),
        Map.entry(298, "leather_helmet"), Map.entry(299, "leather_chestplate"), Map.entry(300, "leather_leggings"),
        Map.entry(301, "leather_boots"), Map.entry(310, "diamond_helmet"), Map.entry(311, "diamond_chestplate"),
        Map.entry(312, "diamond_leggings"), Map.entry(313, "diamond_boots"), Map.entry(346, "fishing_rod"),
        Map.entry(369, "blaze_rod"), Map.entry(397, "player_head"), Map.entry(399, "nether_star"));
    private static final DataFixer FIXER = new DataFixer();

    private DataFixers() {
    }

    public static DataFixer getDataFixer() { return FIXER; }

    public static final class DataFixer {
        @SuppressWarnings("unchecked")
        public <T> Dynamic<T> update(String type, Dynamic<T> input, int from, int to) {
            if (from >= FLATTENING || !(input.value() instanceof CompoundTag old)) return input;
            CompoundTag fixed = new CompoundTag();
            Object id = old.get("id");
            // Damage is not read, so 397 always becomes a player head, whichever skull its damage
            // picked in the game.
            String name = id instanceof Short s ? LEGACY_IDS.get((int) s) : null;
            if (name != null) fixed.putString("id", "minecraft:" + name);
            fixed.putInt("count", old.get("Count") instanceof Byte b ? b : 1);
            CompoundTag components = new CompoundTag();
            if (old.get("tag") instanceof CompoundTag tag) {
                if (tag.get("display") instanceof CompoundTag display) {
                    if (display.get("Name") instanceof String n) components.putString("minecraft:custom_name", n);
                    if (display.get("Lore") instanceof ListTag lore) components.put("minecraft:lore", lore);
                    if (display.get("color") instanceof Integer c) components.putInt("minecraft:dyed_color", c);
                }
                if (tag.get("SkullOwner") instanceof CompoundTag owner && owner.get("Properties") instanceof CompoundTag props
                    && props.get("textures") instanceof ListTag textures && !textures.isEmpty()
                    && textures.get(0) instanceof CompoundTag texture && texture.get("Value") instanceof String value) {
                    CompoundTag property = new CompoundTag();
                    property.putString("name", "textures");
                    property.putString("value", value);
                    ListTag properties = new ListTag();
                    properties.add(property);
                    CompoundTag profile = new CompoundTag();
                    profile.put("properties", properties);
                    components.put("minecraft:profile", profile);
                }
            }
            fixed.put("components", components);
            return new Dynamic<>(input.ops(), (T) (Tag) fixed);
        }
    }
}
