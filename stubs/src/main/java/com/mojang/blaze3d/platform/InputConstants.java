// Stand-in for Minecraft's input constants: keys by their names ("key.keyboard.g", "key.mouse.left").
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = new Key("key.keyboard.unknown");

    private InputConstants() {
    }

    public static Key getKey(String name) {
        if (!name.startsWith("key.keyboard.") && !name.startsWith("key.mouse.")) throw new IllegalArgumentException("Unknown key name: " + name);
        return new Key(name);
    }

    public record Key(String name) {
        public String getName() { return name; }
    }
}
