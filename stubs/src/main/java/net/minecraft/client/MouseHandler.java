// Stand-in for the mouse: the cursor position in window pixels, whether the game holds it, and button presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isMouseGrabbed() { return mouseGrabbed; }

    public void setPos(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** The game takes the cursor (no screen open): it goes to the window's centre. */
    public void grabMouse() {
        if (mouseGrabbed) return;
        mouseGrabbed = true;
        xpos = minecraft.getWindow().getScreenWidth() / 2.0;
        ypos = minecraft.getWindow().getScreenHeight() / 2.0;
    }

    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        InputConstants.releaseMouse(minecraft.getWindow(), xpos, ypos);
    }

    /** A button goes down: to the open screen, else to the key mappings. */
    public void onButton(int button, boolean down) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            net.minecraft.client.KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), down);
            return;
        }
        if (!down) return;
        // Screens take the cursor in GUI units.
        com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
        MouseButtonEvent click = new MouseButtonEvent(xpos * window.getGuiScaledWidth() / window.getScreenWidth(),
                ypos * window.getGuiScaledHeight() / window.getScreenHeight(), new MouseButtonInfo(button, 0));
        if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, click)) return;
        ScreenMouseEvents.beforeMouseClick(screen).invoker().beforeMouseClick(screen, click);
        boolean consumed = screen.mouseClicked(click, false);
        ScreenMouseEvents.afterMouseClick(screen).invoker().afterMouseClick(screen, click, consumed);
    }
}
