// Stand-in for Fabric API's per-screen key events: a listener that returns false keeps the key from the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private static final Map<Screen, Event<AllowKeyPress>> ALLOW = new WeakHashMap<>();

    private ScreenKeyboardEvents() {
    }

    /**
     * Kept per screen across inits here; Fabric recreates the event on each init.
     */
    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ALLOW.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowKeyPress.class, hs -> (r, e) -> {
            for (AllowKeyPress l : hs) if (!l.allowKeyPress(r, e)) return false;
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }
}
