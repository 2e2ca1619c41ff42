// Stand-in for the game window: 854 x 480 pixels at GUI scale 2, the keys held down and where the
// cursor is; nothing is shown.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private final int guiScale = 2;
    public final Set<Integer> keysDown = new HashSet<>();
    public double cursorX;
    public double cursorY;

    public int getGuiScale() { return guiScale; }
    public int getScreenWidth() { return 854; }
    public int getScreenHeight() { return 480; }
    public int getGuiScaledWidth() { return 854 / guiScale; }
    public int getGuiScaledHeight() { return 480 / guiScale; }
}
