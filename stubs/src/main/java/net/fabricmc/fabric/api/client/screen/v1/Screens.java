// Stand-in for Fabric API's Screens: the widgets added to a screen (the game keeps them per screen).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private static final Map<Screen, List<Object>> WIDGETS = new WeakHashMap<>();

    private Screens() {
    }

    public static List<Object> getWidgets(Screen screen) {
        return WIDGETS.computeIfAbsent(screen, s -> new ArrayList<>());
    }
}
