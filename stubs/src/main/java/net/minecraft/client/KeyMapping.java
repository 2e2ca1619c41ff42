// Stand-in for Minecraft's key mapping: a named action bound to a key, down while its key is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private InputConstants.Key key;
    private boolean isDown;

    public KeyMapping(String name, InputConstants.Key key) {
        this.name = name;
        this.key = key;
        ALL.add(this);
    }

    /** A key went down or up: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ALL) if (mapping.key.equals(key)) mapping.isDown = down;
    }

    public String getName() { return name; }
    public boolean isDown() { return isDown; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public String saveString() { return key.getName(); }
    public boolean same(KeyMapping other) { return key.equals(other.key); }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public Component getTranslatedKeyMessage() { return Component.literal(key.getName()); }
}
