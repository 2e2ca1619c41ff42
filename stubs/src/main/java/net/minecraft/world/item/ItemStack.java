// Stand-in for Minecraft's item stack: an item's data components (name, lore, ...). Its codec reads
// the current NBT shape (id, count, components: custom_name, lore, dyed_color, enchantment glint, profile).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemLore;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air");

    private final String item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            // Any path under the minecraft namespace decodes, registered item or not, and any
            // other namespace fails; the game checks the item registry instead.
            if (!(input instanceof CompoundTag tag) || !(tag.get("id") instanceof String id)) return DataResult.error();
            Identifier parsed = Identifier.tryParse(id);
            if (parsed == null || !"minecraft".equals(parsed.namespace()) || parsed.path().equals("air")) return DataResult.error();
            ItemStack stack = new ItemStack(parsed.path());
            stack.count = tag.getIntOr("count", 1);
            if (tag.get("components") instanceof CompoundTag components) {
                if (components.get("minecraft:custom_name") instanceof String name) stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
                if (components.get("minecraft:lore") instanceof ListTag lore) stack.set(DataComponents.LORE, new ItemLore(lore.stream()
                    .map(line -> line instanceof StringTag s ? (Component) Component.literal(s.value()) : Component.empty()).toList()));
                if (components.get("minecraft:dyed_color") instanceof Integer color) stack.set(DataComponents.DYED_COLOR, color);
                if (Boolean.TRUE.equals(components.get("minecraft:enchantment_glint_override"))) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                if (components.get("minecraft:profile") instanceof CompoundTag profile) stack.set(DataComponents.PROFILE, profile);
            }
            return DataResult.success(stack);
        }
    };

    private int count = 1;

    public ItemStack(String item) {
        this.item = item;
    }

    public String getItemName() { return item; }
    public int getCount() { return count; }

    /**
     * Copying EMPTY gives a new air stack that isEmpty does not report as empty; the game returns
     * EMPTY itself.
     */
    public ItemStack copy() {
        ItemStack copy = new ItemStack(item);
        copy.count = count;
        copy.components.putAll(components);
        return copy;
    }

    /**
     * Only EMPTY itself counts; the game also treats air or a count of zero as empty.
     */
    public boolean isEmpty() { return this == EMPTY; }

    public Map<DataComponentType<?>, Object> getComponents() { return java.util.Collections.unmodifiableMap(components); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a == b || (a.item.equals(b.item) && a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.item.equals(b.item) && a.count == b.count && a.components.equals(b.components));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(item);
    }
}
