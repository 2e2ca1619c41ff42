// Stand-in for Minecraft's input constants: keys by type and code, named as the game names them
// ("key.keyboard.g", "key.mouse.left"); whether a key is down comes from the window stand-in.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.input.KeyEvent;

public final class InputConstants {
    private static final Map<String, Integer> KEYBOARD = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) KEYBOARD.put(String.valueOf(c), (int) Character.toUpperCase(c));
        for (char c = '0'; c <= '9'; c++) KEYBOARD.put(String.valueOf(c), (int) c);
        for (int i = 1; i <= 12; i++) KEYBOARD.put("f" + i, 289 + i);
        KEYBOARD.putAll(Map.of("space", 32, "escape", 256, "enter", 257, "tab", 258, "backspace", 259,
                "right", 262, "left", 263, "down", 264, "up", 265));
        KEYBOARD.putAll(Map.of("left.shift", 340, "left.control", 341, "left.alt", 342));
    }

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1, "key.keyboard.unknown");

    private InputConstants() {
    }

    public static Key getKey(String name) {
        if (name.equals(UNKNOWN.name)) return UNKNOWN;
        if (name.startsWith("key.mouse.")) {
            String button = name.substring("key.mouse.".length());
            return switch (button) {
                case "left" -> Type.MOUSE.getOrCreate(0);
                case "right" -> Type.MOUSE.getOrCreate(1);
                case "middle" -> Type.MOUSE.getOrCreate(2);
                default -> Type.MOUSE.getOrCreate(Integer.parseInt(button) - 1);
            };
        }
        Integer code = name.startsWith("key.keyboard.") ? KEYBOARD.get(name.substring("key.keyboard.".length())) : null;
        // Names outside this short table, such as key.keyboard.right.shift or keypad keys, throw
        // in this stub, unlike the game, which knows them.
        if (code == null) throw new IllegalArgumentException("Unknown key name: " + name);
        return Type.KEYSYM.getOrCreate(code);
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYSYM.getOrCreate(event.key());
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.keysDown.contains(key);
    }

    public static void releaseMouse(Window window, double x, double y) {
        window.cursorX = x;
        window.cursorY = y;
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * This stub builds a new Key on every call, while the game reuses one per code, so keys
         * here are equal but not the same object.
         */
        public Key getOrCreate(int value) {
            if (this == MOUSE) {
                String name = switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(value + 1);
                };
                return new Key(this, value, "key.mouse." + name);
            }
            String name = KEYBOARD.entrySet().stream().filter(e -> e.getValue() == value).map(Map.Entry::getKey)
                    .findFirst().orElse(String.valueOf(value));
            return new Key(this, value, "key.keyboard." + name.toLowerCase(Locale.ROOT));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        @Override
        public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }

        @Override
        public int hashCode() { return Objects.hash(type, value); }

        @Override
        public String toString() { return name; }
    }
}
