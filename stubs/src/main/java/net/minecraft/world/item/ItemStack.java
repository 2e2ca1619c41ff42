// Stand-in for Minecraft's item stack: an item's data components (name, lore, ...).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air");

    private final String item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(String item) {
        this.item = item;
    }

    public boolean isEmpty() { return this == EMPTY; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(item);
    }
}
