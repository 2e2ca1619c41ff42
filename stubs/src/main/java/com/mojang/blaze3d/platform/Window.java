// Stand-in for the game window: 854 x 480 pixels at GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiScale = 2;

    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return 854 / guiScale; }
    public int getGuiScaledHeight() { return 480 / guiScale; }
}
