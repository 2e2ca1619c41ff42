// Stand-in for Minecraft's in-game GUI: chat, titles, the action bar and the open screen.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    public @Nullable Component title;
    public @Nullable Component subtitle;
    public @Nullable Component overlayMessage;
    public int titleFadeIn, titleStay, titleFadeOut;
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ChatComponent getChat() { return chat; }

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
        if (next != null) {
            next.init(minecraft, 427, 240);
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, 427, 240);
        }
    }
}
