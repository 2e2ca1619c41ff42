// Stand-in for Fabric API's screen events: AFTER_INIT for every screen, the others per screen instance.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(
            AfterInit.class, hs -> (mc, s, w, h) -> { for (AfterInit l : hs) l.afterInit(mc, s, w, h); });

    private static final Map<Screen, Event<Remove>> REMOVE = new WeakHashMap<>();
    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();
    private static final Map<Screen, Event<AfterTick>> AFTER_TICK = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /**
     * Creates the event on first use and keeps it for the screen's life; Fabric gives fresh events
     * each time the screen is initialised and throws if they are asked for before the first init.
     */
    public static Event<Remove> remove(Screen screen) {
        return REMOVE.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(
                Remove.class, hs -> r -> { for (Remove l : hs) l.onRemove(r); }));
    }

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(
                AfterExtract.class, hs -> (r, g, x, y, d) -> { for (AfterExtract l : hs) l.afterExtract(r, g, x, y, d); }));
    }

    public static Event<AfterTick> afterTick(Screen screen) {
        return AFTER_TICK.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(
                AfterTick.class, hs -> r -> { for (AfterTick l : hs) l.afterTick(r); }));
    }

    @FunctionalInterface
    public interface AfterTick {
        void afterTick(Screen screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
