// Stand-in for Minecraft's in-game GUI: chat, titles, the action bar, the tab list, the open screen and the
// HUD draw (what was drawn is kept for the host to read).
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    /** What the last HUD draw recorded. */
    public GuiGraphicsExtractor hud = new GuiGraphicsExtractor();
    public @Nullable Component title;
    public @Nullable Component subtitle;
    public @Nullable Component overlayMessage;
    public int titleFadeIn, titleStay, titleFadeOut;
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatComponent getChat() { return chat; }
    public PlayerTabOverlay getTabList() { return tabList; }

    /** Draws the HUD of one frame: the chat, the action bar and title; the mods draw theirs after it. */
    public void extractRenderState(DeltaTracker deltaTracker, boolean shouldRenderLevel, boolean resourcesLoaded) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        chat.extractRenderState(graphics);
        if (overlayMessage != null) graphics.text(minecraft.font, overlayMessage, 0, 0, -1, true);
        if (title != null) graphics.text(minecraft.font, title, 0, 0, -1, true);
        hud = graphics;
    }

    public void setTitle(Component title) { this.title = title; }
    public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }

    public void setTimes(int fadeIn, int stay, int fadeOut) {
        titleFadeIn = fadeIn;
        titleStay = stay;
        titleFadeOut = fadeOut;
    }

    public void setOverlayMessage(Component message, boolean animate) { overlayMessage = message; }

    public @Nullable Screen screen() { return screen; }

    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null) {
            old.removed();
            ScreenEvents.remove(old).invoker().onRemove(old);
        }
        screen = next;
        if (next == null) minecraft.mouseHandler.grabMouse();
        else minecraft.mouseHandler.releaseMouse();
        if (next != null) {
            next.init(minecraft, 427, 240);
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, 427, 240);
        }
    }
}
