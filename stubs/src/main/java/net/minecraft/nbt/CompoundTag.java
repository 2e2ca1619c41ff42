// Stand-in for Minecraft's NBT compound: named values, compared by content.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String key, int value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, value); }
    public void put(String key, Tag value) { values.put(key, value); }
    public void putShort(String key, short value) { values.put(key, value); }
    public void putByte(String key, byte value) { values.put(key, value); }
    /**
     * Stores a Boolean; Minecraft stores a byte tag of 1 or 0.
     */
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public Object get(String key) { return values.get(key); }
    public java.util.Set<String> keySet() { return values.keySet(); }
    public int getIntOr(String key, int fallback) { return values.get(key) instanceof Integer i ? i : fallback; }
    public String getStringOr(String key, String fallback) { return values.get(key) instanceof String s ? s : fallback; }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        // Shallow: nested tags are shared, while Minecraft copies them too.
        copy.values.putAll(values);
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
