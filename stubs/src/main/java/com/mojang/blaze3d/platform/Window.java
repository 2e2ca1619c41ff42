// Stand-in for the game window: the keys held down and where the cursor is; nothing is shown.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    public final Set<Integer> keysDown = new HashSet<>();
    public double cursorX;
    public double cursorY;

    public int getGuiScaledWidth() { return 427; }
    public int getGuiScaledHeight() { return 240; }
}
