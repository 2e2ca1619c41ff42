// Stand-in for Fabric API's per-screen mouse click events.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW = new WeakHashMap<>();
    private static final Map<Screen, Event<BeforeMouseClick>> BEFORE = new WeakHashMap<>();
    private static final Map<Screen, Event<AfterMouseClick>> AFTER = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseDrag>> DRAG = new WeakHashMap<>();
    private static final Map<Screen, Event<AllowMouseRelease>> RELEASE = new WeakHashMap<>();

    public static Event<AllowMouseDrag> allowMouseDrag(Screen screen) {
        return DRAG.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowMouseDrag.class, hs -> (r, c, dx, dy) -> {
            for (AllowMouseDrag l : hs) if (!l.allowMouseDrag(r, c, dx, dy)) return false;
            return true;
        }));
    }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return RELEASE.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowMouseRelease.class, hs -> (r, c) -> {
            for (AllowMouseRelease l : hs) if (!l.allowMouseRelease(r, c)) return false;
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseDrag {
        boolean allowMouseDrag(Screen screen, MouseButtonEvent click, double deltaX, double deltaY);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(Screen screen, MouseButtonEvent click);
    }

    private ScreenMouseEvents() {
    }

    /**
     * Each per-screen event here lives as long as its screen key in the WeakHashMap; Fabric
     * instead recreates screen events on every init, dropping listeners added earlier.
     */
    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowMouseClick.class, hs -> (r, c) -> {
            for (AllowMouseClick l : hs) if (!l.allowMouseClick(r, c)) return false;
            return true;
        }));
    }

    public static Event<BeforeMouseClick> beforeMouseClick(Screen screen) {
        return BEFORE.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(
                BeforeMouseClick.class, hs -> (r, c) -> { for (BeforeMouseClick l : hs) l.beforeMouseClick(r, c); }));
    }

    public static Event<AfterMouseClick> afterMouseClick(Screen screen) {
        return AFTER.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AfterMouseClick.class, hs -> (r, c, consumed) -> {
            for (AfterMouseClick l : hs) consumed = l.afterMouseClick(r, c, consumed);
            return consumed;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface BeforeMouseClick {
        void beforeMouseClick(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface AfterMouseClick {
        boolean afterMouseClick(Screen screen, MouseButtonEvent click, boolean consumed);
    }
}
