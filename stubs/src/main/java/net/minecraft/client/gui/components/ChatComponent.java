// Stand-in for Minecraft's chat window: keeps every message shown to the player, wrapped into lines as wide
// as the chat, and draws the newest lines.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ChatComponent {
    /** The chat's width in GUI pixels and the lines it shows. */
    private static final int WIDTH = 320, SHOWN = 10;

    public final List<Component> messages = new ArrayList<>();
    /** The messages' lines, the newest last. */
    private final List<FormattedCharSequence> lines = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        lines.addAll(ComponentRenderUtils.wrapComponents(message, WIDTH, Minecraft.getInstance().font));
    }

    /** Draws the newest lines, the oldest of them at the top. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int first = Math.max(0, lines.size() - SHOWN);
        for (int i = first; i < lines.size(); i++)
            graphics.text(Minecraft.getInstance().font, lines.get(i), 0, (i - first) * 9, -1, true);
    }
}
